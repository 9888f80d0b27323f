/*
 * Wraps a model identifier string so it serializes as that bare string.
 */
package ai.garrovio.gpt.config

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
public value class AIModelId(
  public val id: String
)
