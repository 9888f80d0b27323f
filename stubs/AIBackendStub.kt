/*
 * STAND-IN for the program's AI backend (`/api/v1/gpt/chat-completion`) and the language model
 * behind it, which can't be had here. Not part of the library: it builds with the tests only.
 * It reads the project's own AppApiRequest<AIRequest> and answers AppApiResponse<AIAnswer>; every
 * answer is computed from the request in the plainest way, as no real model would answer.
 * Start: see README.md. Port: env AI_BACKEND_PORT (default 8089), on localhost only.
 */
package ai.garrovio.stubs

import ai.garrovio.gpt.AIChartNode
import ai.garrovio.gpt.AIPromptNode
import ai.garrovio.gpt.Aggregation
import ai.garrovio.gpt.NodesGenerated
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.gpt.domain.AIRequestTool
import ai.garrovio.gpt.domain.InputData
import ai.garrovio.gpt.domain.ProcessedSQL
import ai.garrovio.gpt.domain.ResultField
import ai.garrovio.gpt.domain.SQLGenerated
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress

private val json = Json { ignoreUnknownKeys = true }

fun main() {
    val port = System.getenv("AI_BACKEND_PORT")?.toInt() ?: 8089
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/api/v1/gpt/chat-completion") { exchange ->
        val (status, response) = try {
            val envelope = json.decodeFromString<AppApiRequest<AIRequest>>(exchange.requestBody.readBytes().decodeToString())
            200 to AppApiResponse(result = AIAnswer(answer(envelope.request)))
        } catch (e: Exception) {
            500 to AppApiResponse<AIAnswer>(error = e.message ?: e.toString())
        }
        val bytes = json.encodeToString(response).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    println("AI backend stand-in listening on http://localhost:$port")
}

fun answer(request: AIRequest): String {
    val tool = request.tools?.firstOrNull { it.name == request.toolChoiceName }
    return when {
        tool != null -> toolAnswer(tool, request)
        request.structuredOutput?.outputType == AIRequestStructuredOutputType.JSON_SCHEMA -> sqlAnswer(request)
        request.structuredOutput?.outputType == AIRequestStructuredOutputType.JSON_OBJECT -> schemaAnswer(request)
        else -> {
            val earlierTurns = request.messages.count { it.role == AIRequestRole.ASSISTANT }
            "Stand-in reply to \"${request.text(AIRequestRole.USER)}\" after $earlierTurns earlier turn(s), " +
                "in the context \"${request.text(AIRequestRole.SYSTEM).take(60)}...\""
        }
    }
}

private fun toolAnswer(tool: AIRequestTool, request: AIRequest): String = when (tool.name) {
    "generate_nodes" -> {
        val inputs = inputTables(request)
        val prompt = request.text(AIRequestRole.USER)
        val promptNodes = inputs.mapIndexed { i, input ->
            AIPromptNode("prompt${i + 1}", "Prompt on ${input.alias}", input.alias, emptyList(), prompt)
        }
        val first = inputs.firstOrNull()
        val column = first?.data?.firstOrNull()?.name
        val chartNodes = if (first == null || column == null) emptyList() else listOf(
            AIChartNode(
                "chart1", "Chart of ${first.alias}", first.alias, column,
                listOf(Aggregation(offered(tool.parameters, "aggregation").first(), column)),
                offered(tool.parameters, "chartType").first(),
            )
        )
        json.encodeToString(NodesGenerated(promptNodes, chartNodes))
    }
    "result_meta" -> {
        val prompt = request.text(AIRequestRole.USER).substringAfter("asked you this:").trim().lines().first()
        buildJsonObject {
            put("name", nameOf(prompt))
            put("type", offered(tool.parameters, "type").first())
        }.toString()
    }
    "add_column" -> {
        val count = Regex("exactly (\\d+) values").find(tool.parameters.toString())!!.groupValues[1].toInt()
        val prompt = request.text(AIRequestRole.USER)
        val context = request.text(AIRequestRole.SYSTEM).lines()
        val rowsAt = context.indexOfFirst { it.startsWith("And here are") }
        val values = if (rowsAt < 0) List(count) { "${prompt.uppercase()} ${it + 1}" }
        else context.drop(rowsAt + 2).take(count).map { it.uppercase() }
        buildJsonObject {
            put("name", nameOf(prompt))
            put("type", offered(tool.parameters, "type").first())
            put("naturalLanguageDescription", "Values made by the stand-in from: $prompt")
            putJsonArray("arrayOfValues") { values.forEach { add(JsonPrimitive(it)) } }
        }.toString()
    }
    "execute_sql" -> sqlAnswer(request)
    "replace_names_in_sql" -> {
        val lines = request.messages.first { it.role == AIRequestRole.USER }.content.orEmpty().lines()
        val sql = lines.drop(1).takeWhile { !it.startsWith("Your task is to replace") }.joinToString("\n")
        val rules = lines.filter { it.startsWith("{\"originalName\"") }.map { json.decodeFromString<JsonObject>(it) }
            .map { it["originalName"]!!.jsonPrimitive.content to it["replacement"]!!.jsonPrimitive.content }
            .sortedByDescending { it.first.length }
        val replaced = rules.fold(sql) { text, (original, replacement) -> text.replace(original, replacement) }
        json.encodeToString(ProcessedSQL(sql, replaced))
    }
    else -> error("The stand-in knows no tool ${tool.name}")
}

/** A SELECT of the first input table's columns. */
private fun sqlAnswer(request: AIRequest): String {
    val table = inputTables(request).first()
    val sql = "SELECT ${table.data.joinToString { "\"${it.name}\"" }} FROM \"${table.alias}\""
    return json.encodeToString(SQLGenerated(sql, table.data.map { ResultField(it.name, it.type) }))
}

/** A flat object schema with one string property for each thing the prompt asks to return. */
private fun schemaAnswer(request: AIRequest): String {
    val asked = request.text(AIRequestRole.USER).substringAfterLast("return ")
    val names = asked.split(Regex(",| and ")).map { part ->
        part.trim().split(Regex("\\s+")).joinToString(" ") { word -> word.replaceFirstChar(Char::uppercase) }
    }.filter { it.isNotBlank() }
    return buildJsonObject {
        put("name", names.joinToString("_") { it.replace(" ", "_") })
        put("strict", true)
        putJsonObject("schema") {
            put("type", "object")
            putJsonObject("properties") {
                names.forEach { putJsonObject(it) { put("type", "string"); put("description", it) } }
            }
            putJsonArray("required") { names.forEach { add(JsonPrimitive(it)) } }
            put("additionalProperties", false)
        }
    }.toString()
}

private fun AIRequest.text(role: AIRequestRole): String = messages.lastOrNull { it.role == role }?.content.orEmpty()

/** The input tables: the first JSON array of the system context. */
private fun inputTables(request: AIRequest): List<InputData> {
    val text = request.text(AIRequestRole.SYSTEM)
    val start = text.indexOf('[')
    require(start >= 0) { "No input tables in the context" }
    var depth = 0
    var inString = false
    var escaped = false
    for (i in start until text.length) {
        val c = text[i]
        when {
            escaped -> escaped = false
            inString && c == '\\' -> escaped = true
            c == '"' -> inString = !inString
            inString -> {}
            c == '[' -> depth++
            c == ']' -> if (--depth == 0) return json.decodeFromString(text.substring(start, i + 1))
        }
    }
    error("No input tables in the context")
}

/** The values the schema offers for the property named key. */
private fun offered(schema: JsonElement, key: String): List<String> {
    if (schema !is JsonObject) return emptyList()
    val own = (schema[key] as? JsonObject)?.get("enum")?.jsonArray?.map { it.jsonPrimitive.content }
    return own ?: schema.values.map { offered(it, key) }.firstOrNull { it.isNotEmpty() } ?: emptyList()
}

private fun nameOf(prompt: String): String =
    prompt.split(Regex("\\W+")).filter { it.isNotBlank() }.take(3).joinToString("_").lowercase().ifEmpty { "result" }
