/*
 * Groups a prompt, the metadata of its columns and an expected result size into one value, which
 * GPTManagerImpl passes on to GPTMetaManager.calculateQuery.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.columnMeta.GPTColumnMeta

data class GPTQuery(
    val prompt: String,
    val columnData: Array<GPTColumnMeta>,
    val expectedResultSize: Int,
) {
    /**
     * Generated data-class equality compares arrays by reference, so equals and hashCode here
     * compare columnData element by element and stay consistent with each other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GPTQuery) return false

        if (prompt != other.prompt) return false
        if (expectedResultSize != other.expectedResultSize) return false
        if (!columnData.contentEquals(other.columnData)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = prompt.hashCode()
        result = 31 * result + columnData.contentHashCode()
        result = 31 * result + expectedResultSize
        return result
    }
}
