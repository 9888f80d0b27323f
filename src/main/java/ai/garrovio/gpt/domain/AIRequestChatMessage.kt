/*
 * Carries one chat message: nullable text plus a role that must be given.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

@Serializable
data class AIRequestChatMessage(
    val content: String? = null,
    val role: AIRequestRole,
)
