package ai.garrovio.gpt.columnMeta

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys
import kotlinx.serialization.json.JsonNames

/**
 * The example array compares by reference, so equal-looking instances are unequal.
 * Decodes the add_column answer too: its arrayOfValues become the examples, other keys are ignored.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonIgnoreUnknownKeys
data class GPTColumnMeta(
    val name: String,
    val type: String,
    @JsonNames("arrayOfValues")
    val example: Array<String> = emptyArray(),
)
