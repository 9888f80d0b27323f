/*
 * Bundles a named schema with an optional description and strict flag; the schema field is encoded
 * by AIRequestJsonSchema.JsonDataSerializer.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
data class AIRequestSchema(
            val name: String,
            val description: String? = null,
            @Serializable(with = AIRequestJsonSchema.JsonDataSerializer::class)
            val schema: AIRequestJsonSchema,
            val strict: Boolean? = null,
        )
