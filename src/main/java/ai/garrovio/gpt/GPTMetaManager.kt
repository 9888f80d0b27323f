/*
 * Turns a prompt and column data into one generated column by calling the AI service through
 * helpers inherited from GPTServiceCall. getMagicColumnMeta sends one request and decodes a name
 * and type for the prompt's result. calculateQuery splits rows into size-limited contexts with
 * sliceDataIntoRowContexts, sends them in parallel through getOutputColumn, and merges the answers
 * into one GPTColumnMeta. Each public call returns a pair with an error message first and a result
 * second.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.columnMeta.length
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.SerializationException

internal class GPTMetaManager(
    aiService: AIService,
    garrovioConfig: GarrovioConfig,
    aiModelConfigs: AIModelConfigs,
) : GPTServiceCall(aiService, garrovioConfig, aiModelConfigs) {
    /**
     * A getter, so gptConfig is read on each use; it caps both the number of contexts built and
     * the retries per context.
     */
    private val maxNumberOfParallelRequests get() = gptConfig.maxNumberOfParallelRequests
    suspend fun getMagicColumnMeta(
        prompt: String,
        usedFields: List<CompiledField>,
        apiKeyId: EnrichmentApiKeyId,
    ): Pair<String?, GPTColumnMeta?> {
        // Only name and type are set here, so each JSON line describes a column without example
        // values.
        val columns = usedFields.map {
            GPTColumnMeta(it.name, it.type.humanName)
        }
        val context = """
                Here are input values: 
                ${columns.joinToString(separator = "\n") { json.encodeToString(it) }}
                Result is value you would return if user asked you this:
                $prompt
                Calculate type of that result and generate descriptive name for it.
            """.trimIndent()
        logger.debug { "getMagicColumnMeta: context = $context" }
        val requestId = idGenerator.generateId()
        val messages = listOf(AIRequestChatMessage(context, AIRequestRole.USER))
        // The tool choice asks the model to answer through the column meta function, whose
        // arguments are then decoded as GPTColumnMeta.
        val answer = runRequest(
            buildAIRequest(
                requestId = requestId,
                messages = messages,
                temperature = 0.5,
                defaultAIModelConfig = defaultModelConfig,
                tools = listOf(GPTFormatterFunctions.columnMetaGeneration),
                toolChoiceName = GPTFormatterFunctions.COLUMN_META_GENERATION_NAME,
                configByModelId = configByModel,
                apiKeyId = apiKeyId
            )
        )
        if (answer != null) {
            try {
                return Pair(null, json.decodeFromString<GPTColumnMeta>(answer))
            } catch (e: SerializationException) {
                logger.catching(e)
            }
        }
        // Reached both when the answer is null and when decoding fails, so the message may show
        // "null" as the answer.
        return Pair("GPT response was in incorrect format: $answer", null)
    }
    private fun sliceDataIntoRowContexts(
        columnData: List<GPTColumnMeta>,
        promptSize: Int
    ): List<GPTContext> {
        fun constructContext(
            rows: List<String>,
            contexts: ArrayList<GPTContext>,
            contextPrefix: String,
            gptColumnsMeta: String,
            header: String
        ) : String {
            val rowsDisplayed = rows.joinToString(separator="\n")
            val contextSuffix = GPTConstantContexts.queryWithDataContextSuffix(rows.size)
            // Contexts are numbered from 1 by how many were already built, so the number matches
            // the position this context will take in the list.
            return "${contexts.size + 1}-th context:\n" + contextPrefix + "\n" + gptColumnsMeta +
                "\nAnd here are ${rows.size} row(s):\n" + header + "\n" + rowsDisplayed + "\n" + contextSuffix
        }
        val contextPrefix = GPTConstantContexts.queryWithDataContextPrefix
        var rowNum = 0
        // Taken as the number of rows; rowNum runs up to it.
        val columnLength = columnData.length()
        val contexts = ArrayList<GPTContext>()
        val gptColumnsMeta = columnData
            .map { GPTColumnMeta(name = it.name, type = it.type) }
            .joinToString(separator = "\n") { json.encodeToString(it) }
        // Names are joined with the default ", " separator, the same one each row uses, so the
        // header lines up with the row values.
        val header = columnData.joinToString(transform = GPTColumnMeta::name)
        // Stops once maxNumberOfParallelRequests contexts exist, even if rowNum has not reached
        // columnLength.
        while (contexts.size < maxNumberOfParallelRequests && rowNum < columnLength) {
            val rows: MutableList<String> = ArrayList()
            while (rowNum < columnLength) {
                var context = constructContext(rows, contexts, contextPrefix, gptColumnsMeta, header)
                // A column with fewer examples than rowNum gives an empty value, so every row
                // keeps one slot per column.
                val newRow = columnData.joinToString(transform = { columnMeta: GPTColumnMeta ->
                    if (rowNum in columnMeta.example.indices) columnMeta.example[rowNum] else ""
                })
                // The context is rebuilt from the rows accepted so far, and the new row is added
                // only if prompt, context, newline and row still fit in maxCharsSent. Otherwise
                // the batch closes without that row, and the row starts the next batch; a row
                // too big for any batch goes alone into its own, which is sent oversized.
                if (rows.isNotEmpty() && promptSize + context.length + 1 + newRow.length > maxCharsSent) { // +1 for "\n"
                    contexts.add(GPTContext(context, rows.size))
                    break
                }
                rows.add(newRow)
                rowNum++
            }
            // True only when the inner loop ran out of rows, so the last batch, which never hit
            // the break, is added here.
            if (rowNum == columnLength) {
                val context = constructContext(rows, contexts, contextPrefix, gptColumnsMeta, header)
                contexts.add(GPTContext(context, rows.size))
            }
        }
        return contexts
    }
    /**
     * dataSize is the number of rows in text, and so the number of example values expected back.
     */
    private data class GPTContext(val text: String, val dataSize: Int)
    private suspend fun getOutputColumn(request: AIRequest, context: GPTContext): Pair<String?, GPTColumnMeta?> {
        var attempts = 0
        var result: GPTColumnMeta? = null
        // Retry until the number of returned examples matches the rows in the context
        while (result?.example?.size != context.dataSize && attempts <= maxNumberOfParallelRequests) {
            logger.info { "${attempts + 1}-th attempt of ${context.text}" }
            val answer = runRequest(request)
            // A null answer is not an error by itself; the next attempt is tried.
            if (answer != null) {
                try {
                    result = json.decodeFromString<GPTColumnMeta>(answer)
                } catch (e: SerializationException) {
                    logger.catching(e)
                    return Pair("GPT response was in incorrect format: $answer", null)
                }
            }
            attempts++
        }
        // No attempt gave an answer: the context's rows are reported as an error, not dropped silently.
        if (result == null) return Pair("GPT gave no answer", null)
        /**
         * Example: dataSize 5 and 3 examples pads with 2 empty strings, so later concatenation
         * keeps rows aligned; a longer answer is left as it is.
         */
        if (result.example.size < context.dataSize) {
            val paddingSize = context.dataSize - result.example.size
            result = result.copy(example = result.example + List(paddingSize) { "" })
        }
        return Pair(null, result)
    }
    suspend fun calculateQuery(query: GPTQuery, apiKeyId: EnrichmentApiKeyId): Pair<String?, GPTColumnMeta?> {
        logger.info { "Prompt: ${query.prompt}" }
        // With no column data, one context asks for expectedResultSize values without any rows.
        val contexts = if (query.columnData.isNotEmpty())
            sliceDataIntoRowContexts(query.columnData.asList(), query.prompt.length)
        else listOf(GPTContext(
            GPTConstantContexts.noDataQueryContext(query.expectedResultSize),
            query.expectedResultSize
        ))
        // A row too long for maxCharsSent can still yield an oversized context, which is logged
        // but sent anyway.
        contexts.forEachIndexed { i, c ->
            if (maxCharsSent < c.text.length) {
                logger.warn { "${i + 1}-th context: maxCharsSent = $maxCharsSent, context size = ${c.text.length}" }
            }
        }
        // One id is shared by every parallel request of this query.
        val requestId = idGenerator.generateId()

        val results = contexts.mapParallel { context ->
            val messages = listOf(
                AIRequestChatMessage(
                    context.text,
                    AIRequestRole.SYSTEM
                ),
                AIRequestChatMessage(
                    query.prompt,
                    AIRequestRole.USER
                )
            )

            getOutputColumn(
                buildAIRequest(
                    requestId = requestId,
                    messages = messages,
                    temperature = generationTemperature,
                    defaultAIModelConfig = defaultModelConfig,
                    tools = listOf(GPTFormatterFunctions.columnGeneration(context.dataSize)),
                    toolChoiceName = GPTFormatterFunctions.COLUMN_GENERATION_NAME,
                    configByModelId = configByModel,
                    apiKeyId = apiKeyId
                ),
                context
            )
            }
        var answer: String? = null
        val values = ArrayList<GPTColumnMeta>()
        for ((error, result) in results) {
            // Only the first error is kept; later ones are ignored.
            if (error != null) answer = answer ?: error
            if (result != null) values += result
        }
        val meta = values.firstOrNull()
            ?.copy(example = values.flatMap { e -> e.example.asList() }.toTypedArray())
        return Pair(answer, meta)
    }
    private companion object {
            /**
             * Shared by every instance of the class for debug, info and warning output.
             */
            private val logger = KotlinLogging.logger {}

    }
}
