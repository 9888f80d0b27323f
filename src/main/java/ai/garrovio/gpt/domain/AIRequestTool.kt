/*
 * Holds one tool offered with an AI request as a serializable record with a JSON parameter schema,
 * a type and string properties; the companion builds the web-search variant.
 */
package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
public data class AIRequestTool(
  val name: String,
  val description: String,
  val parameters: JsonElement,
  val type: AIRequestToolType = AIRequestToolType.DEFAULT,
  val properties: Map<String, String> = emptyMap(),
) {
  public companion object {
    public const val SEARCH_CONTEXT_SIZE_NAME: String = "search_context_size"
    public const val WEB_SEARCH_TOOL_NAME: String = "web_search_preview"

    public fun webSearch(
      contextSize: String,
    ): AIRequestTool {
      // Passes an empty JSON object as parameters and stores the context size lowercased, so
      // "HIGH" becomes "high".
      return AIRequestTool(
        name = "web_search",
        description = "Search the web",
        parameters = JsonObject(emptyMap()),
        type = AIRequestToolType.WEB_SEARCH,
        properties = mapOf(SEARCH_CONTEXT_SIZE_NAME to contextSize.lowercase()),
      )
    }
  }
}
