package ai.garrovio.gpt.domain

/**
 * Type of tool for API request.
 */
public enum class AIRequestToolType {
  /**
   * AIRequestTool falls back to this when no type is given.
   */
  DEFAULT,
  WEB_SEARCH
}
