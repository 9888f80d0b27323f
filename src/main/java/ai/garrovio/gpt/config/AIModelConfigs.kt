package ai.garrovio.gpt.config

import kotlinx.serialization.Serializable

/** Complete configuration set: user-defined models plus the model used by default. */
@Serializable data class AIModelConfigs(
  val configs: List<AIModelConfig> = DefaultAIModelConfigs.configs,
  val systemDefault: AIModelConfig = DefaultAIModelConfigs.systemDefault,
) {
  /** Normalizes an empty incoming list back to defaults and falls back to the default system model when none is marked. */
  companion object {
    fun from(configs: List<AIModelConfig>): AIModelConfigs {
      // An empty list is replaced by the defaults, so a caller that clears every model still gets
      // a usable set rather than an empty picker.
      val effectiveConfigs = configs.ifEmpty { DefaultAIModelConfigs.configs }
      val defaultConfig =
        effectiveConfigs.firstOrNull { it.isSystemDefault } ?: DefaultAIModelConfigs.systemDefault
      return AIModelConfigs(effectiveConfigs, defaultConfig)
    }
  }
}
