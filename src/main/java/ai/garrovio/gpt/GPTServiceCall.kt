/*
 * Base for services that send chat requests to an AI service. buildAIRequest merges the per-call
 * request config, the chosen model's feature flags and the global GPT settings into one AIRequest.
 * runRequest then sends that request, warns when the call takes over one second, and returns the
 * answer text. Subclasses read settings through the protected properties: gptConfig is re-read
 * from garrovioConfig on every access, while maxCharsSent and defaultModelConfig are fixed when
 * the object is built.
 */
package ai.garrovio.gpt

import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.config.AIModelConfig
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.config.AIModelId
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestTool
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue

abstract class GPTServiceCall(
    private val aiService: AIService,
    private val garrovioConfig: GarrovioConfig,
    private val aiModelConfigs: AIModelConfigs,
) {
    protected val gptConfig: GPTConfig
        get() = garrovioConfig.gpt
    /**
     * Turns the token budget into a character budget at 2.79 characters per token, truncated; for
     * example, 1000 tokens gives 2790 characters.
     */
    protected val maxCharsSent = (gptConfig.maxTokensSent * ONE_TOKEN_LETTERS_SIZE).toInt()
    protected val generationTemperature: Double
        get() = gptConfig.generationTemperature
    /**
     * Built on first use; if two configs share a model id, associateBy keeps the later one.
     */
    protected val configByModel: Map<AIModelId, AIModelConfig> by lazy {
        aiModelConfigs.configs.associateBy { it.model }
    }
    protected val defaultModelConfig: AIModelConfig = aiModelConfigs.systemDefault

    protected companion object {
        private val logger = KotlinLogging.logger {}
        private const val ONE_TOKEN_LETTERS_SIZE = 2.79
    }

    /**
     * Logs the answer at info level on every call, so full answers appear in the logs.
     */
    protected suspend fun runRequest(request: AIRequest): String? {
        val timedResult = measureTimedValue {
            aiService.request(request)
        }
        // Only slow requests are logged
        if (timedResult.duration > 1.seconds) logger.warn { "GPT request took more than 1s, took: ${timedResult.duration}" }
        
        logger.info { "AI result is: ${timedResult.value.answer}" }
        return timedResult.value.answer
    }

    protected fun buildAIRequest(
        requestId: String,
        messages: List<AIRequestChatMessage>,
        temperature: Double?,
        defaultAIModelConfig: AIModelConfig,
        tools: List<AIRequestTool>? = null,
        toolChoiceName: String? = null,
        requestConfig: AIRequestConfig? = null,
        configByModelId: Map<AIModelId, AIModelConfig>? = null,
        apiKeyId: EnrichmentApiKeyId,
    ): AIRequest {
        val useWebSearch = requestConfig?.webSearch ?: false
        // With a requestConfig, the web search tool (when enabled) is placed before the caller's
        // tools. Without one, the tools pass through unchanged and web search stays off.
        val requestTools = when {
            requestConfig != null -> buildList {
                if (useWebSearch) add(AIRequestTool.webSearch(contextSize = requestConfig.webSearchContextSize.name))
                if (tools != null) addAll(tools)
            }
            else -> tools
        }
        // Web search overrides the requestConfig model, which in turn overrides the default model.
        val modelName = when {
            useWebSearch -> gptConfig.webSearchModel
            requestConfig != null -> requestConfig.model
            else -> defaultAIModelConfig.model.id
        }
        // An unknown model id, or no map at all, takes its feature flags from the default config
        // while keeping the chosen model name.
        val modelConfig = configByModelId?.get(AIModelId(modelName)) ?: defaultAIModelConfig
        val features = modelConfig.features
        // Some models need web search forced as the tool choice, which replaces the caller's
        // choice.
        val effectiveToolChoiceName = if (useWebSearch && features.forceWebSearch) {
            AIRequestTool.WEB_SEARCH_TOOL_NAME
        } else {
            toolChoiceName
        }
        val effectiveReasoningEffort = if (features.reasoning) {
            requestConfig?.reasoningEffort ?: IntensityMode.default
        } else {
            null
        }
        // When a requestConfig is present, its temperature is used and the temperature argument is
        // ignored.
        val effectiveTemperature = when {
            !features.temperature -> null
            requestConfig != null -> requestConfig.temperature
            else -> temperature
        }
        val effectiveTopP = if (features.topP) requestConfig?.topP else null

        return AIRequest(
            apiKeyId = apiKeyId,
            requestId = requestId,
            model = modelName,
            messages = messages,
            maxTokens = gptConfig.maxTokensInAnswer,
            temperature = effectiveTemperature,
            tools = requestTools,
            toolChoiceName = effectiveToolChoiceName,
            structuredOutput = requestConfig?.structuredOutput,
            topP = effectiveTopP,
            reasoningEffort = effectiveReasoningEffort,
        )
    }
}
