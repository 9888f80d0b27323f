/*
 * Turns a natural-language request over described input tables into SQL using two model calls that
 * share one request id. generateSQL trims column examples with tablesSliced so the serialized
 * tables, the fixed context pieces and the prompts stay under maxCharsSent. It then sends a system
 * context and the user prompt, with a JSON-schema structured output when a config is given.
 * runSQLGeneration retries until the decoded reply has non-blank SQL and result fields.
 * runSQLNameReplacement then asks the model to rewrite names in that SQL, feeding back its own
 * reply whenever the names came back unchanged.
 */
package ai.garrovio.gpt.sql

import ai.garrovio.gpt.GPTConstantContexts
import ai.garrovio.gpt.GPTServiceCall
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.columnMeta.length
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.gpt.domain.InputData
import ai.garrovio.gpt.domain.ProcessedSQL
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.gpt.domain.SQLGenerated
import ai.garrovio.gpt.json
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Passes its three dependencies straight to GPTServiceCall, whose runRequest, buildAIRequest,
 * gptConfig and model settings the methods below use.
 */
class GPTSQLManager(
    aiService: AIService,
    garrovioConfig: GarrovioConfig,
    aiModelConfigs: AIModelConfigs,
) : GPTServiceCall(aiService, garrovioConfig, aiModelConfigs) {

    private companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Each map entry is encoded into its own JSON string, and that list of strings is what
     * nameReplacementContext receives.
     */
    @Serializable
    private data class ReplacementDTO(
        val originalName: String,
        val replacement: String
    )

    /**
     * slice rows from tables to fit into the limit,
     * which approximately ensures that gpt model will accept this request
     */
    private fun tablesSliced(inputsData: List<InputData>, promptSize: Int): List<InputData> {
        val tablesData = inputsData.map { it.data }
        val contextPrefix = GPTSQLConstantContexts.sqlGenerationContextPrefix
        val contextSuffix = GPTSQLConstantContexts.sqlGenerationContextSuffix
        /**
         * The column descriptors are encoded with emptied example arrays, so this base counts
         * everything except the example values, which the loop below adds.
         */
        var accumulatedRequestSize = ( // count everything except data
                contextPrefix.length +
                        json.encodeToString(
                            inputsData.map { inputData -> inputData.copy(data = inputData.data.map { it.copy(example = emptyArray()) }) }
                        ).length + // add data descriptors
                        contextSuffix.length +
                        promptSize
                )
        var valuesTaken = 0
        /**
         * maxOf throws NoSuchElementException when inputsData is empty.
         */
        val columnLength = tablesData.maxOf { it.length() }
        for (rowIndex in 0 until columnLength) {
            val nextValuesSize = tablesData.sumOf { columnData ->
                columnData.sumOf { meta ->
                    if (meta.example.size > rowIndex) {
                        // 2 quotes + comma (for json if it is a last value)
                        meta.example[rowIndex].length + 3
                    } else 0
                }
            }
            // A row is taken only if every column's value at that index fits at once. For example,
            // with a base of 100, a limit of 110 and two columns holding ["ab","cde"] and ["x"],
            // row 0 costs 5+4=9, so 109 fits and drops to 107 after subtracting 2 columns. Row 1
            // costs 6, and 113 does not fit, so valuesTaken ends at 1.
            if (accumulatedRequestSize + nextValuesSize < maxCharsSent) {
                accumulatedRequestSize += nextValuesSize
                if (rowIndex == 0) {
                    // adding one value for each column => adding json object / 1
                    accumulatedRequestSize -= tablesData.sumOf { it.size }
                }
                // Rows are counted only while they run on from index 0; the first row that does
                // not fit stops the scan, so later, smaller rows are never considered.
                valuesTaken++
            } else break
        }

        /**
         * Each column keeps its first examples, up to the smaller of the rows that fit and
         * maxDataInSQLGenerationContext. A shorter column keeps all of its values.
         */
        return inputsData.map { inputData ->
            inputData.copy(data = inputData.data.map { it.copy(example = Array(minOf(valuesTaken, gptConfig.maxDataInSQLGenerationContext, it.example.size)) { index -> it.example[index] }) })
        }
    }

    private suspend fun runSQLGeneration(request: AIRequest): SQLGenerated {
        var attempts = 0
        var responseSQLGen: SQLGenerated? = null
        // The loop runs at most maxNumberOfAttemptedReruns + 1 times; a null response from
        // runRequest uses up an attempt and keeps any earlier result.
        while (responseSQLGen.let { it == null || it.resultFields.isNullOrEmpty() || it.sql.isNullOrBlank() } &&
            attempts <= gptConfig.maxNumberOfAttemptedReruns
        ) {
            logger.info { "${attempts + 1}-th attempt" }
            val response = runRequest(request)
            if (response != null) {
                responseSQLGen = try {
                    json.decodeFromString<SQLGenerated>(response)
                } catch (e: SerializationException) {
                    logger.catching(e)
                    // A reply that fails to decode ends generation at once with
                    // IllegalStateException instead of retrying.
                    error("GPT response was in incorrect format: $response")
                }
            }
            attempts++
        }

        // Throws only when every attempt returned null; a result whose sql is blank or whose
        // resultFields are empty after the last attempt is still returned.
        return requireNotNull(responseSQLGen) { "GPT SQL generation produces an empty result: $request" }
    }

    private suspend fun runSQLNameReplacement(requestId: String, apiKeyId: EnrichmentApiKeyId, context: String): ProcessedSQL {
        var attempts = 0
        // The conversation grows across attempts, so the model sees its earlier unchanged answer
        // together with the retry instruction.
        val messages = mutableListOf(
            AIRequestChatMessage(context, AIRequestRole.USER),
        )
        var responseSQLNameReplacement: ProcessedSQL? = null
        // Retries while there is no result or both SQL fields hold the same text, with the same
        // attempt bound as runSQLGeneration.
        while (
            (responseSQLNameReplacement == null || responseSQLNameReplacement.sqlWithOriginalNames == responseSQLNameReplacement.sqlWithReplacedNames)
            && attempts <= gptConfig.maxNumberOfAttemptedReruns
        ) {
            logger.info { "${attempts + 1}-th attempt" }
            val request = buildAIRequest(
                requestId,
                messages,
                generationTemperature,
                defaultModelConfig,
                listOf(GPTSQLConstantContexts.nameReplacement),
                GPTSQLConstantContexts.NAME_REPLACEMENT_NAME,
                configByModelId = configByModel,
                apiKeyId = apiKeyId,
            )
            val response = runRequest(request)
            if (response != null) {
                responseSQLNameReplacement = try {
                    json.decodeFromString<ProcessedSQL>(response)
                } catch (e: SerializationException) {
                    logger.catching(e)
                    // Unlike runSQLGeneration, a decoding failure here only clears the result and
                    // retries with the same messages.
                    null
                }
            }
            // Only a reply with unchanged names adds to the conversation; null or undecodable
            // replies leave messages as they are.
            if (
                responseSQLNameReplacement != null &&
                responseSQLNameReplacement.sqlWithReplacedNames == responseSQLNameReplacement.sqlWithOriginalNames
            ) {
                messages.add(AIRequestChatMessage(response, AIRequestRole.ASSISTANT))
                messages.add(
                    AIRequestChatMessage(
                        """
                You didn't replace names. Try again.
                Never give any verbal comments.
                """.trimIndent(),
                        AIRequestRole.USER,
                    )
                )
            }
            attempts++
        }

        // If the attempts run out, the last decoded result is returned even when its two SQL texts
        // are still equal.
        return requireNotNull(responseSQLNameReplacement) { "GPT sql name replacement produces an empty result: $context" }
    }

    suspend fun generateSQL(query: RequestWithInputs, apiKeyId: EnrichmentApiKeyId, aiRequestConfig: AIRequestConfig?): SQLGenerated {
        logger.info { "Generate SQL with AI. Prompt: ${query.prompt}" }
        // The schema prompt and the user prompt are measured together and passed as promptSize, so
        // the slicing budget leaves room for both.
        val resultSchemaPrompt = GPTSQLConstantContexts.sqlResultFieldsPrompt + query.resultSchema
        val prompt = json.encodeToString(tablesSliced(query.inputsData, query.prompt.length + resultSchemaPrompt.length))
        val sqlGenerationContext = GPTSQLConstantContexts.sqlGenerationContextPrefix + prompt + resultSchemaPrompt + GPTSQLConstantContexts.sqlGenerationContextSuffix
        logger.debug { "Generate SQL with AI. SQL Generation context:\n$sqlGenerationContext" }
        // The same requestId is reused for the name-replacement request, tying both model calls
        // together.
        val requestId = idGenerator.generateId()
        val messages = listOf(
            AIRequestChatMessage(sqlGenerationContext, AIRequestRole.SYSTEM),
            AIRequestChatMessage(query.prompt, AIRequestRole.USER)
        )
        // With a null aiRequestConfig the ?.copy yields null, so the JSON-schema structured output
        // is set only for callers that pass a config.
        val request = buildAIRequest(
            requestId,
            messages,
            generationTemperature,
            defaultModelConfig,
            listOf(GPTSQLConstantContexts.sqlGeneration),
            GPTSQLConstantContexts.SQL_GENERATION_NAME,
            aiRequestConfig?.copy(structuredOutput = AIRequestStructuredOutput(
                outputType = AIRequestStructuredOutputType.JSON_SCHEMA,
                schema = GPTSQLConstantContexts.STRUCTURED_OUTPUT_GENERATE_SQL_SCHEMA)
            ),
            configByModel,
            apiKeyId,
        )

        val sqlGenerated = runSQLGeneration(request)
        // A missing SQL skips name replacement and returns the generation result as is; after this
        // line sql is smart-cast to non-null.
        sqlGenerated.sql ?: return sqlGenerated

        // system names are replaced by human-readable ones
        val replacements = query.systemToHuman.map { json.encodeToString(ReplacementDTO(it.value, it.key)) }
        val nameReplacementContext = GPTConstantContexts.nameReplacementContext(sqlGenerated.sql, replacements)
        logger.debug { "Generate SQL with AI. Name Replacement Context:\n$nameReplacementContext" }
        val responseSQLNameReplacement = runSQLNameReplacement(requestId, apiKeyId, nameReplacementContext)
        // Only the sql field changes; resultFields and every other field come from the generation
        // step.
        return sqlGenerated.copy(sql = responseSQLNameReplacement.sqlWithReplacedNames)
    }


}
