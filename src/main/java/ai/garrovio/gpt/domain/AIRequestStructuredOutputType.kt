/*
 * Lists the output formats a request may ask for, serialized by constant name.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AIRequestStructuredOutputType {
    AUTO,
    TEXT,
    JSON_OBJECT,
    JSON_SCHEMA;
}
