package ai.garrovio.gpt.config

import kotlinx.serialization.Serializable

/** Optional provider capabilities that can be enabled for a configuration. */
@Serializable data class AIModelFeatures(
  val reasoning: Boolean =
    false, // This model supports reasoning.
  val temperature: Boolean = true, // This model supports temperature.
  val webSearch: Boolean = false, // This model supports web search.
  val forceWebSearch: Boolean = false, // When this model offers web search, enable it by default.
  val topP: Boolean = true, // This model supports topP.
  val imageInput: Boolean = false, // This model accepts images.
  val imageOutput: Boolean = false, // This model generates images.
  val toolCalls: Boolean = false, // This model calls tools.
  val audioOutput: Boolean = false, // This model generates audio.
)
