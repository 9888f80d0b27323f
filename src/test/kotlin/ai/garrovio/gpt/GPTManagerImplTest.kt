/*
 * Tests the general manager: structured output schema requests, per-row magic column values, magic
 * column metadata, and whole-column queries split into batches. A recording backend answers each
 * request. columnBackend reads the requested value count and the rows back out of each add_column
 * request, so its answers match what was sent. The error cases check that a malformed or missing
 * answer becomes an error text paired with null.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestRole.SYSTEM
import ai.garrovio.gpt.domain.AIRequestRole.USER
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GPTManagerImplTest {
    private val key = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI

    @Test
    fun `a structured output schema is read from the answer, or an error text is given`() = runTest {
        val answer = """{"name":"Score","strict":true,"schema":{"type":"object","properties":{"Score":{"type":"integer"}}}}"""
        val backend = TestBackend { answer }
        val (error, schema) = backend.manager().requestStructuredOutputSchema("return the score", key)
        assertNull(error)
        assertEquals("Score", schema!!.name)
        // The answer's schema object is expected back unchanged inside the parsed result.
        assertEquals(json.parseToJsonElement(answer).jsonObject["schema"], schema.schema.jsonSchema)
        val sent = backend.requests.single()
        assertEquals(listOf(GPTConstantContexts.STRUCTURED_OUTPUT_SCHEMA_PROMPT, "return the score"), sent.contents())
        assertEquals(AIRequestStructuredOutputType.JSON_OBJECT, sent.structuredOutput!!.outputType)
        assertEquals(0.0 to 0.5, sent.temperature to sent.topP)

        val malformed = TestBackend { "{}" }.manager().requestStructuredOutputSchema("x", key)
        // Valid JSON that lacks the expected fields still counts as incorrect format.
        assertEquals("GPT response was in incorrect format: {}" to null, malformed)
    }

    @Test
    fun `a magic column value is asked with the row as JSON, all-empty rows once per prompt`() = runTest {
        var answers = 0
        // Each call gets a numbered answer, so a reused answer shows up as a repeated number.
        val backend = TestBackend { "answer ${++answers}" }
        val manager = backend.manager()
        val headers = listOf("Name", "Age", "Note", "Vip")
        val value = manager.calculateMagicColumnValue("greet", listOf("Ann", 30, null, true), headers, FieldType.STRING, key)
        assertEquals("answer 1", value)
        // The row goes out as one JSON object keyed by header, with null kept and numbers and
        // booleans unquoted.
        assertEquals(listOf("greet", """{"Name":"Ann","Age":30,"Note":null,"Vip":true}"""), backend.requests.single().contents())
        // The same non-empty row is asked again and gets answer 2, not a reused one.
        assertEquals("answer 2", manager.calculateMagicColumnValue("greet", listOf("Ann", 30, null, true), headers, FieldType.STRING, key))

        val empty = listOf(null, " ")
        // A row holding only null or blank values is asked once per prompt: the second call reuses
        // answer 3, and a new prompt gets answer 4.
        assertEquals("answer 3", manager.calculateMagicColumnValue("greet", empty, headers, FieldType.STRING, key))
        assertEquals("answer 3", manager.calculateMagicColumnValue("greet", empty, headers, FieldType.STRING, key))
        assertEquals("answer 4", manager.calculateMagicColumnValue("other", empty, headers, FieldType.STRING, key))
        assertEquals(4, backend.requests.size)
    }

    @Test
    fun `magic column meta gives the answer's name and type, or an error text`() = runTest {
        val backend = TestBackend { """{"name":"total","type":"float"}""" }
        val (error, meta) = backend.manager().getMagicColumnMeta("sum the prices", listOf(CompiledField("Price", FieldType.FLOAT)), key)
        assertNull(error)
        assertEquals("total" to "float", meta!!.name to meta.type)
        val sent = backend.requests.single()
        assertEquals("result_meta", sent.toolChoiceName)
        // The columns go out as JSON together with the prompt in the user message.
        assertTrue("""{"name":"Price","type":"float"""" in sent.text(USER) && "sum the prices" in sent.text(USER))

        val malformed = TestBackend { "total" }.manager().getMagicColumnMeta("x", emptyList(), key)
        assertEquals("GPT response was in incorrect format: total" to null, malformed)
    }

    /** Answers an add_column request with the context's rows upper-cased, at most [limit] of them. */
    private fun columnBackend(limit: Int = Int.MAX_VALUE) = TestBackend { request ->
        val count = Regex("exactly (\\d+) values").find(request.tools!!.single().parameters.toString())!!.groupValues[1].toInt()
        val lines = request.text(SYSTEM).lines()
        // The rows start two lines after the line beginning "And here are"; if that line is
        // missing, the request carried no data.
        val rowsAt = lines.indexOfFirst { it.startsWith("And here are") }
        // With no rows it answers count values, v0, v1 and so on, as for a no-data query.
        val values = if (rowsAt < 0) List(count) { "v$it" } else lines.drop(rowsAt + 2).take(count).map { it.uppercase() }
        buildJsonObject {
            put("name", "upper")
            put("type", "string")
            put("naturalLanguageDescription", "the row upper-cased")
            // limit cuts the answer short, so the padding of missing values can be checked.
            putJsonArray("arrayOfValues") { values.take(limit).forEach { add(JsonPrimitive(it)) } }
        }.toString()
    }

    /**
     * Each row has 96 or 97 characters, about 1,930 in all, which is more than the 1,674
     * characters allowed at maxTokensSent 600.
     */
    private val rows = List(20) { "row $it " + "x".repeat(90) }
    private fun query(expected: Int = rows.size) =
        GPTQuery("upper-case it", arrayOf(GPTColumnMeta("Text", "string", rows.toTypedArray())), expected)

    /**
     * The character bound every request is checked against; 600 tokens gives 1,674 characters.
     */
    private fun maxCharsSent(gpt: GPTConfig) = (gpt.maxTokensSent * 2.79).toInt()

    @Test
    fun `a query column asks for batches of rows in parallel and joins the answers in order, an oversized row alone`() = runTest {
        val gpt = GPTConfig(maxTokensSent = 600)
        val backend = columnBackend()
        val (error, column) = backend.manager(gpt).calculateQuery(query(), key)
        assertNull(error)
        // The batches' answers come back joined in the rows' order.
        assertEquals(rows.map { it.uppercase() }, column!!.example.toList())
        assertEquals("add_column", backend.requests.first().toolChoiceName)
        // The rows need at least two batches, and no more than the default parallel limit of 5.
        assertTrue(backend.requests.size in 2..gpt.maxNumberOfParallelRequests)
        backend.requests.forEach { assertTrue(it.text(SYSTEM).length + it.text(USER).length <= maxCharsSent(gpt)) }

        // The middle value alone exceeds the bound, yet it is still sent and answered in its
        // place.
        val big = arrayOf("a", "b" + "x".repeat(maxCharsSent(gpt)), "c")
        val oversized = backend.manager(gpt).calculateQuery(GPTQuery("upper-case it", arrayOf(GPTColumnMeta("Text", "string", big)), 3), key)
        assertEquals(big.map { it.uppercase() }, oversized.second!!.example.toList())

        assertEquals("GPT gave no answer" to null, TestBackend { null }.manager().calculateQuery(query(), key))
    }

    @Test
    fun `a query column sends at most maxNumberOfParallelRequests batches, pads short answers, and asks without data`() = runTest {
        val gpt = GPTConfig(maxTokensSent = 600, maxNumberOfParallelRequests = 2)
        val limited = columnBackend()
        val partial = limited.manager(gpt).calculateQuery(query(), key).second!!.example.toList()
        // Only two distinct batches were sent, which matches maxNumberOfParallelRequests of 2.
        assertEquals(2, limited.requests.map { it.text(SYSTEM) }.distinct().size)
        // The rows past the sent batches are missing, so the result is a shorter prefix of the
        // upper-cased rows.
        assertEquals(rows.take(partial.size).map { it.uppercase() }, partial)
        assertTrue(partial.size < rows.size)

        val short = columnBackend(limit = 1).manager(GPTConfig()).calculateQuery(query(), key).second!!
        // An answer with one value for twenty rows is padded with 19 empty strings.
        assertEquals(listOf(rows[0].uppercase()) + List(rows.size - 1) { "" }, short.example.toList())

        val noData = columnBackend()
        val generated = noData.manager().calculateQuery(GPTQuery("name cities", emptyArray(), 4), key).second!!
        assertEquals(listOf("v0", "v1", "v2", "v3"), generated.example.toList())
        // With no input columns, the request uses the no-data context for 4 values.
        assertEquals(GPTConstantContexts.noDataQueryContext(4), noData.requests.single().text(SYSTEM))
    }
}
