/*
 * Serializable value pairing a SQL string with its result fields.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

/**
 * Both properties may be null, so readers must check before use.
 */
@Serializable
public data class SQLGenerated(
    val sql: String?,
    val resultFields: List<ResultField>?
)
