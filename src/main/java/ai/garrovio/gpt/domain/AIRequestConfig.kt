/*
 * Holds the settings for one AI request; only the model is required, and every other field has a
 * default.
 */
package ai.garrovio.gpt.domain

import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import ai.garrovio.tools.config.GarrovioConfig

data class AIRequestConfig(
    val model: String,
    val webSearch: Boolean = false,
    val temperature: Double = GarrovioConfig.gpt.generationTemperature,
    val webSearchContextSize: IntensityMode = IntensityMode.default,
    val reasoningEffort: IntensityMode  = IntensityMode.default,
    val structuredOutput: AIRequestStructuredOutput = AIRequestStructuredOutput(),
    val topP: Double? = null,
)
