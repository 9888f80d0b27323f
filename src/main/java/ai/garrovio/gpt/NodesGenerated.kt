/*
 * Serializable result holding generated prompt and chart nodes, or an error message.
 */
package ai.garrovio.gpt

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty lists and null.
 */
@Serializable
data class NodesGenerated(
    val generatedPromptNodes: List<AIPromptNode>? = emptyList(),
    val generatedChartNodes: List<AIChartNode>? = emptyList(),
    val error: String? = null
)
