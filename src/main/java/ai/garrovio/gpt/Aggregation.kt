/*
 * Serializable immutable record holding two strings, an aggregation and a column.
 */
package ai.garrovio.gpt

import kotlinx.serialization.Serializable

@Serializable
data class Aggregation(
    val aggregation: String,
    val column: String,
)
