/*
 * Serializable immutable record holding a node's id, name, input node ids and generated prompt
 * text.
 */
package ai.garrovio.gpt

import kotlinx.serialization.Serializable

@Serializable
data class AIPromptNode(
    val id: String,
    val name: String,
    val firstInputNodeId: String,
    val inputNodeIds: List<String>,
    val generatedPrompt: String,
)
