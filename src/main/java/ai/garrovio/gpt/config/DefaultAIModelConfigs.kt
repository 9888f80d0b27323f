/*
 * Builds a fixed catalog of three model configs, each pairing an AIModelId with display text and
 * the same feature set. It exposes them as an ordered list plus a default pointer.
 */
package ai.garrovio.gpt.config

public object DefaultAIModelConfigs {
  public const val GPT_5_4_MODEL_ID: String = "gpt-5.4"
  public const val GPT_5_4_MINI_MODEL_ID: String = "gpt-5.4-mini"
  public const val GPT_5_4_NANO_MODEL_ID: String = "gpt-5.4-nano"

  /**
   * One instance is shared by all three configs, so editing a flag here changes it for every
   * model.
   */
  private val gpt54Features = AIModelFeatures(
    imageInput = true,
    imageOutput = false,
    toolCalls = true,
    audioOutput = false
  )

  public val gpt54: AIModelConfig = AIModelConfig(
    name = "GPT-5.4",
    model = AIModelId(GPT_5_4_MODEL_ID),
    description = "Default model for complex reasoning, coding, and professional workflows.",
    features = gpt54Features,
    isSystemDefault = true
  )

  /**
   * Leaves isSystemDefault at AIModelConfig's default for that parameter, as gpt54Nano does.
   */
  public val gpt54Mini: AIModelConfig = AIModelConfig(
    name = "GPT-5.4 mini",
    model = AIModelId(GPT_5_4_MINI_MODEL_ID),
    description = "Lower-cost GPT-5.4 model for coding and tool-heavy tasks.",
    features = gpt54Features
  )

  public val gpt54Nano: AIModelConfig = AIModelConfig(
    name = "GPT-5.4 nano",
    model = AIModelId(GPT_5_4_NANO_MODEL_ID),
    description = "Lowest-cost GPT-5.4 model for simple high-volume tasks.",
    features = gpt54Features
  )

  /**
   * The list order is the listing order, and systemDefault is one of these elements rather than an
   * extra entry.
   */
  public val configs: List<AIModelConfig> = listOf(
    gpt54,
    gpt54Mini,
    gpt54Nano
  )

  /**
   * Same instance as gpt54, the only entry built with isSystemDefault = true; change both together so
   * they agree.
   */
  public val systemDefault: AIModelConfig = gpt54
}
