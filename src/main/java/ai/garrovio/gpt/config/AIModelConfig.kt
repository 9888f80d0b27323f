package ai.garrovio.gpt.config

import ai.garrovio.tools.config.GarrovioConfig
import kotlinx.serialization.Serializable

/**
 * Garrovio - AI Model Configuration
 *
 * Immutable value type carrying everything needed to construct or describe a model.
 * Pure data — no behavior. The model id and name default to the model configured in
 * [GarrovioConfig].
 *
 * Feature flags default to [AIModelFeatures] with all of its own defaults.
 *
 * @property name     Display name
 * @property model    Typed model id used by the SDK
 * @property description Human-readable description
 * @property features Capability flags for this model
 * @property isSystemDefault Whether Garrovio uses this by default
 */
@Serializable
data class AIModelConfig(
  val name: String = GarrovioConfig.gpt.model,
  val model: AIModelId = AIModelId(GarrovioConfig.gpt.model),
  val description: String = "",
  val features: AIModelFeatures = AIModelFeatures(),
  val isSystemDefault: Boolean = false,
)
