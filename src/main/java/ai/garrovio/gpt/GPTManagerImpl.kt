/*
 * Sends chat requests to an AI service through the inherited buildAIRequest and runRequest
 * helpers, and hands SQL generation and column metadata to GPTSQLManager and GPTMetaManager, which
 * are built from the same constructor arguments. For a magic-column value, the row's headers and
 * values are encoded as one JSON object and sent as the user message, with the caller's prompt as
 * the system message. Answers for rows whose values are all empty are kept in a small cache keyed
 * by prompt. Schema requests use a fixed system prompt, temperature 0 and JSON-object output, and
 * report failure as an error string beside a null schema.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.gpt.domain.AIRequestSchema
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.gpt.domain.SQLGenerated
import ai.garrovio.gpt.sql.GPTSQLManager
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

class GPTManagerImpl(
    aiService: AIService,
    garrovioConfig: GarrovioConfig,
    aiModelConfigs: AIModelConfigs,
) : GPTServiceCall(aiService, garrovioConfig, aiModelConfigs), GPTManager {

    /**
     * The key is only the prompt, so rows with all-empty values under one prompt share one answer
     * whatever their headers are; cache4k evicts entries beyond 10.
     */
    private val cacheForEmptyValues: Cache<String, String> = Cache.Builder<String, String>().maximumCacheSize(10L).build()
    private val gptSQLManager = GPTSQLManager(aiService, garrovioConfig, aiModelConfigs)
    private val gptMetaManager = GPTMetaManager(aiService, garrovioConfig, aiModelConfigs)

    companion object {
        private val logger = KotlinLogging.logger {}

        // Pairs each header with the value at the same index: zip drops the extras from the longer
        // list, and a repeated header keeps only its last value. Numbers, strings and booleans
        // keep their JSON types, null becomes JSON null, and anything else becomes its toString
        // text, so headers [a, b] with values [1, null] give {"a":1,"b":null}.
        private fun buildJson(headers: List<String>, values: List<Any?>): String {
            val primitives = values.map {
                when (it) {
                    null -> JsonNull
                    is Number -> JsonPrimitive(it)
                    is String -> JsonPrimitive(it)
                    is Boolean -> JsonPrimitive(it)
                    else -> JsonPrimitive(it.toString())
                }
            }
            val map = headers.zip(primitives).toMap()
            return json.encodeToString<Map<String, JsonPrimitive>>(map)
        }
    }

    override suspend fun requestStructuredOutputSchema(
        prompt: String,
        apiKeyId: EnrichmentApiKeyId,
    ): Pair<String?, AIRequestSchema?> {
        logger.info { "GPT Request Structured Output Schema: $prompt" }

        val messages: List<AIRequestChatMessage> = listOf(
            AIRequestChatMessage(content = GPTConstantContexts.STRUCTURED_OUTPUT_SCHEMA_PROMPT, role = AIRequestRole.SYSTEM),
            AIRequestChatMessage(content = prompt, role = AIRequestRole.USER)
        )

        val requestId = idGenerator.generateId()
        val temperature = 0.0

        val request = buildAIRequest(
            requestId = requestId,
            messages = messages,
            temperature = temperature,
            defaultAIModelConfig = defaultModelConfig,
            requestConfig = AIRequestConfig(
                model = defaultModelConfig.model.id,
                temperature = temperature,
                structuredOutput = AIRequestStructuredOutput(
                    outputType = AIRequestStructuredOutputType.JSON_OBJECT,
                ),
                topP = 0.5
            ),
            configByModelId = configByModel,
            apiKeyId = apiKeyId
        )

        // A null answer and one that fails to decode both fall through to the error pair, whose
        // message embeds the raw answer and so reads "null" when nothing came back.
        val answer: String? = runRequest(request)
        if (answer != null) {
            try {
                val schema = Json.decodeFromString(AIRequestSchema.serializer(), answer)
                // The first element is null on success, so callers check the error string before
                // using the schema.
                return null to schema
            } catch (t: SerializationException) {
                logger.error { "Error while deserialization of AIRequestSchema. Error: ${t.message} with answer: $answer" }
            }
        }
        return "GPT response was in incorrect format: $answer" to null
    }

    override suspend fun calculateMagicColumnValue(
        prompt: String,
        values: List<Any?>,
        headers: List<String>,
        targetType: FieldType,
        apiKeyId: EnrichmentApiKeyId,
        aiRequestConfig: AIRequestConfig?,
    ): String? {
        logger.debug { "Raw prompt: $prompt" } // use only in debug mode
        // This is true for an empty list too, because all returns true when there are no elements,
        // while 0 or false still counts as a present value.
        val isValuesEmpty = values.all { it == null || it is String && it.isBlank() }
        if (isValuesEmpty) {
            // A cache hit returns before a request id is generated or any AI call is made.
            cacheForEmptyValues.get(prompt)?.let { return it }
        }
        val rawMessage = buildJson(headers, values)

        logger.info { "GPT Request raw message: $rawMessage" }

        val requestId = idGenerator.generateId()
        val messages = listOf(
            AIRequestChatMessage(prompt, AIRequestRole.SYSTEM),
            AIRequestChatMessage(rawMessage, AIRequestRole.USER)
        )

        // Unlike the schema request, the temperature here is generationTemperature, and the
        // caller's config, which may be null, is passed through unchanged.
        val request = buildAIRequest(
            requestId = requestId,
            messages = messages,
            temperature = generationTemperature,
            defaultAIModelConfig = defaultModelConfig,
            requestConfig = aiRequestConfig,
            configByModelId = configByModel,
            apiKeyId = apiKeyId
        )
        val answer: String? = runRequest(request)
        // Only non-null answers are cached, so a failed call for empty values is made again for
        // the next such row.
        if (isValuesEmpty && answer != null) {
            cacheForEmptyValues.put(prompt, answer)
        }
        return answer
    }

    override suspend fun generateSQL(
        query: RequestWithInputs,
        apiKeyId: EnrichmentApiKeyId,
        aiRequestConfig: AIRequestConfig?,
    ): SQLGenerated =
        gptSQLManager.generateSQL(
            query = query,
            apiKeyId = apiKeyId,
            aiRequestConfig = aiRequestConfig,
        )

    /**
     * Both metadata calls go to the same GPTMetaManager instance, and this class adds no caching
     * to them.
     */
    override suspend fun getMagicColumnMeta(
        prompt: String,
        usedFields: List<CompiledField>,
        apiKeyId: EnrichmentApiKeyId,
    ): Pair<String?, GPTColumnMeta?> = gptMetaManager.getMagicColumnMeta(prompt, usedFields, apiKeyId)

    override suspend fun calculateQuery(query: GPTQuery, apiKeyId: EnrichmentApiKeyId): Pair<String?, GPTColumnMeta?> =
        gptMetaManager.calculateQuery(query, apiKeyId)
}
