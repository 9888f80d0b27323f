/*
 * Serializable pair of nullable SQL strings, one with original names and one with replaced names.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
data class ProcessedSQL(
    val sqlWithOriginalNames: String?,
    val sqlWithReplacedNames: String?,
)
