/*
 * Holds one reply's text, which may be missing and defaults to null.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
data class AIAnswer(
    val answer: String? = null,
)
