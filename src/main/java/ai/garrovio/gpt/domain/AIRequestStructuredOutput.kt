/*
 * Pairs the requested output type, TEXT by default, with an optional schema.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
data class AIRequestStructuredOutput(
    val outputType: AIRequestStructuredOutputType = AIRequestStructuredOutputType.TEXT,
    val schema: AIRequestSchema? = null,
)
