@file:JvmName("GPTColumnMetaKt")

package ai.garrovio.gpt.columnMeta

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

// Number of example values of the first column; columns with a different count are logged.
fun List<GPTColumnMeta>.length(): Int {
    // Throws NoSuchElementException on an empty list.
    val columnLength = this.first().example.size
    this.forEach { columnMeta ->
        if (columnMeta.example.size != columnLength) {
            // Mismatches are only logged; the first column's count is still returned.
            logger.error { "Column ${columnMeta.name} has ${columnMeta.example.size} values, instead of $columnLength" }
        }
    }
    return columnLength
}
