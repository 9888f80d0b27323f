package ai.garrovio.gpt.domain

import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import kotlinx.serialization.Serializable

/**
 * Represents a request to an AI model.
 * @param requestId The unique identifier for the request.
 * @param messages The chat messages to send.
 * @param maxTokens The maximum number of tokens to generate.
 * @param temperature The temperature for generation.
 */
@Serializable
data class AIRequest(
    val apiKeyId: EnrichmentApiKeyId = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI,
    val requestId: String,
    val model: String,
    val messages: List<AIRequestChatMessage>,
    val maxTokens: Int? = null,
    val temperature: Double? = null,
    val tools: List<AIRequestTool>? = null,
    val toolChoiceName: String? = null,
    val structuredOutput: AIRequestStructuredOutput? = null,
    val topP: Double? = null,
    val reasoningEffort: IntensityMode? = null,
) {
    /**
     * Holds a shared placeholder request so callers need not build one from scratch.
     */
    companion object {
        /**
         * Placeholder with blank requestId and model and no messages; it uses the system OpenAI
         * key and leaves every optional setting null, so copy it and fill in requestId, model and
         * messages before sending.
         */
        val empty = AIRequest(
            apiKeyId = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI,
            requestId = "",
            model = "",
            messages = listOf()
        )
    }
}
