/*
 * Declares the suspending contract for the package's AI requests. Every operation takes an
 * EnrichmentApiKeyId, three return a pair of nullable text and a nullable typed result, and two
 * accept an optional AIRequestConfig.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestSchema
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.gpt.domain.SQLGenerated
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId

interface GPTManager {
    suspend fun requestStructuredOutputSchema(prompt: String, apiKeyId: EnrichmentApiKeyId): Pair<String?, AIRequestSchema?>
    /**
     * Implementations inherit these default values and may not restate them, so omitting
     * aiRequestConfig passes null.
     */
    suspend fun calculateMagicColumnValue(
        prompt: String,
        values: List<Any?>,
        headers: List<String>,
        targetType: FieldType,
        apiKeyId: EnrichmentApiKeyId,
        aiRequestConfig: AIRequestConfig? = null,
    ): String?
    suspend fun generateSQL(query: RequestWithInputs, apiKeyId: EnrichmentApiKeyId, aiRequestConfig: AIRequestConfig? = null): SQLGenerated
    suspend fun getMagicColumnMeta(prompt: String, usedFields: List<CompiledField>, apiKeyId: EnrichmentApiKeyId): Pair<String?, GPTColumnMeta?>
    suspend fun calculateQuery(query: GPTQuery, apiKeyId: EnrichmentApiKeyId): Pair<String?, GPTColumnMeta?>
}
