/*
 * Enumerates message roles, marked @Serializable for kotlinx.serialization encoding.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
enum class AIRequestRole {
    SYSTEM,
    USER,
    ASSISTANT,
    FUNCTION,
    TOOL
}
