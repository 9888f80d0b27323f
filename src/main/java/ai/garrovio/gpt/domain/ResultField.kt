/*
 * Serializable name and type pair, both plain strings, with no check on the allowed type values.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
data class ResultField(
    val name: String,
    val type: String
)
