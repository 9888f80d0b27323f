package ai.garrovio.gpt.columnMeta

import kotlinx.serialization.Serializable

/**
 * The example array compares by reference, so equal-looking instances are unequal.
 */
@Serializable
data class GPTColumnMeta(
    val name: String,
    val type: String,
    val example: Array<String> = emptyArray(),
)
