/*
 * Wraps a JSON-Schema object so that it is written and read as the bare object, with no wrapping
 * field around it.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject

/**
 * The JSON-Schema root object of a structured output, written and read as plain JSON.
 */
data class AIRequestJsonSchema(
    val jsonSchema: JsonObject,
) {
    /**
     * Borrows JsonObject's descriptor, so a format sees the schema exactly as a plain JSON object.
     */
    object JsonDataSerializer : KSerializer<AIRequestJsonSchema> {
        override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

        override fun serialize(encoder: Encoder, value: AIRequestJsonSchema) =
            encoder.encodeSerializableValue(JsonObject.serializer(), value.jsonSchema)

        /**
         * Any JSON object decodes here, and its content is not checked against JSON-Schema rules.
         */
        override fun deserialize(decoder: Decoder): AIRequestJsonSchema =
            AIRequestJsonSchema(decoder.decodeSerializableValue(JsonObject.serializer()))
    }
}
