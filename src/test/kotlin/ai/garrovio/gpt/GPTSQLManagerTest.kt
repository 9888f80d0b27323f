/*
 * Tests SQL generation as two requests: execute_sql writes SQL with human names, then
 * replace_names_in_sql swaps in the system names from systemToHuman. sqlBackend answers each
 * request by the tool it offers. sentTables parses the tables JSON back out of the system context,
 * between the prefix and the result fields prompt. The tests check reruns for an unchanged
 * renaming or empty SQL, the error for a malformed answer, and how example values are cut to fit
 * size and count limits.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestRole.ASSISTANT
import ai.garrovio.gpt.domain.AIRequestRole.SYSTEM
import ai.garrovio.gpt.domain.AIRequestRole.USER
import ai.garrovio.gpt.domain.InputData
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.gpt.domain.ResultField
import ai.garrovio.gpt.sql.GPTSQLConstantContexts
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** The AI backend for SQL generation: [sql] answers execute_sql, [replaced] the name replacement. */
fun sqlBackend(sql: (AIRequest) -> String = { SQL_ANSWER }, replaced: (AIRequest) -> String = { REPLACED_ANSWER }) =
    TestBackend { request -> if (request.tools!!.any { it.name == "execute_sql" }) sql(request) else replaced(request) }

/**
 * The generated SQL uses the human table and column names.
 */
const val SQL_ANSWER = """{"sql":"SELECT \"Customer\" FROM \"Orders\"","resultFields":[{"name":"Customer","type":"string"}]}"""
/**
 * The renaming maps Orders to t_orders and Customer to c_customer, as in ordersQuery's
 * systemToHuman.
 */
const val REPLACED_ANSWER = """{"sqlWithOriginalNames":"SELECT \"Customer\" FROM \"Orders\"","sqlWithReplacedNames":"SELECT \"c_customer\" FROM \"t_orders\""}"""

/**
 * One table, Orders, with one Customer column whose examples default to Ann and Bob.
 */
fun ordersQuery(values: List<String> = listOf("Ann", "Bob")) = RequestWithInputs(
    prompt = "list the customers",
    inputsData = listOf(InputData("Orders", listOf(GPTColumnMeta("Customer", "string", values.toTypedArray())))),
    systemToHuman = mapOf("t_orders" to "Orders", "c_customer" to "Customer"),
    resultSchema = "Customer string",
)

class GPTSQLManagerTest {
    private val key = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI

    @Test
    fun `SQL is generated, then its names are replaced by a second request`() = runTest {
        val backend = sqlBackend()
        val generated = backend.manager().generateSQL(ordersQuery(), key, AIRequestConfig(model = "gpt-5.4"))
        assertEquals("SELECT \"c_customer\" FROM \"t_orders\"", generated.sql)
        assertEquals(listOf(ResultField("Customer", "string")), generated.resultFields)

        val (generation, replacement) = backend.requests
        assertEquals("execute_sql", generation.toolChoiceName)
        assertEquals(GPTSQLConstantContexts.STRUCTURED_OUTPUT_GENERATE_SQL_SCHEMA, generation.structuredOutput!!.schema)
        // The system context ends with the result fields prompt, the query's resultSchema and the
        // suffix, in that order.
        assertTrue(generation.text(SYSTEM).endsWith(GPTSQLConstantContexts.sqlResultFieldsPrompt + "Customer string" + GPTSQLConstantContexts.sqlGenerationContextSuffix))
        assertEquals("list the customers", generation.text(USER))
        assertEquals("replace_names_in_sql", replacement.toolChoiceName)
        val context = replacement.text(USER)
        assertTrue("SELECT \"Customer\" FROM \"Orders\"" in context)
        // Each systemToHuman pair is sent as an object with originalName and replacement.
        assertTrue("""{"originalName":"Orders","replacement":"t_orders"}""" in context)
        assertTrue("""{"originalName":"Customer","replacement":"c_customer"}""" in context)
    }

    @Test
    fun `an unchanged name replacement is asked again with the answer and the correction`() = runTest {
        val unchanged = """{"sqlWithOriginalNames":"S","sqlWithReplacedNames":"S"}"""
        var replacements = 0
        // The first renaming answer returns the SQL unchanged, and later ones succeed.
        val backend = sqlBackend(replaced = { if (replacements++ == 0) unchanged else REPLACED_ANSWER })
        assertEquals("SELECT \"c_customer\" FROM \"t_orders\"", backend.manager().generateSQL(ordersQuery(), key).sql)
        val retry = backend.requests.last()
        // The rerun carries the request, the unchanged answer as the assistant turn, and a
        // correction.
        assertEquals(listOf(USER, ASSISTANT, USER), retry.messages.map { it.role })
        assertEquals(unchanged, retry.messages[1].content)
        assertEquals("You didn't replace names. Try again.\nNever give any verbal comments.", retry.messages[2].content)
    }

    private fun sentTables(request: AIRequest): List<List<String>> {
        // Relies on the tables JSON sitting between the prefix and the result fields prompt.
        val tables = request.text(SYSTEM).removePrefix(GPTSQLConstantContexts.sqlGenerationContextPrefix)
            .substringBefore(GPTSQLConstantContexts.sqlResultFieldsPrompt)
        // Expects each table to have exactly one column, and returns its example values.
        return json.decodeFromString<List<InputData>>(tables).map { it.data.single().example.toList() }
    }

    private fun sentExamples(request: AIRequest): List<String> = sentTables(request).single()

    @Test
    fun `tables are sliced to fit maxCharsSent and maxDataInSQLGenerationContext`() = runTest {
        // Sixty values of 17 or 18 characters each, more than a context of 837 characters can hold
        // at maxTokensSent 300.
        val values = List(60) { "customer number $it" }
        val gpt = GPTConfig(maxTokensSent = 300, maxDataInSQLGenerationContext = 100)
        val small = sqlBackend()
        small.manager(gpt).generateSQL(ordersQuery(values), key)
        val sent = sentExamples(small.requests.first())
        // Some values fit but not all, and the ones sent are the first ones, in order.
        assertTrue(sent.size in 1 until values.size)
        assertEquals(values.take(sent.size), sent)
        // The system context stays within 837 characters, which is 300 times 2.79 rounded down.
        assertTrue(small.requests.first().text(SYSTEM).length <= (gpt.maxTokensSent * 2.79).toInt())

        val capped = sqlBackend()
        // A maxDataInSQLGenerationContext of 3 caps the examples at three values even though more
        // would fit.
        capped.manager(GPTConfig(maxDataInSQLGenerationContext = 3)).generateSQL(ordersQuery(values), key)
        assertEquals(values.take(3), sentExamples(capped.requests.first()))

        val uneven = sqlBackend()
        val cities = InputData("Cities", listOf(GPTColumnMeta("City", "string", arrayOf("Oslo"))))
        // Cities, with one value, comes first; tables of unequal length are each sent whole and in
        // their given order.
        val generated = uneven.manager().generateSQL(ordersQuery().let { it.copy(inputsData = listOf(cities) + it.inputsData) }, key)
        assertEquals("SELECT \"c_customer\" FROM \"t_orders\"", generated.sql)
        assertEquals(listOf(listOf("Oslo"), listOf("Ann", "Bob")), sentTables(uneven.requests.first()))
    }

    @Test
    fun `an incomplete SQL answer is asked again, a malformed one ends with an error`() = runTest {
        var answers = 0
        // The first SQL answer is empty, so a second execute_sql request is made.
        val incomplete = sqlBackend(sql = { if (answers++ == 0) """{"sql":"","resultFields":[]}""" else SQL_ANSWER })
        assertEquals("SELECT \"c_customer\" FROM \"t_orders\"", incomplete.manager().generateSQL(ordersQuery(), key).sql)
        assertEquals(2, incomplete.requests.count { it.toolChoiceName == "execute_sql" })

        val malformed = sqlBackend(sql = { "SELECT 1" })
        val error = assertFailsWith<IllegalStateException> { malformed.manager().generateSQL(ordersQuery(), key) }
        assertEquals("GPT response was in incorrect format: SELECT 1", error.message)
        // A malformed SQL answer throws at once, with no rerun and no renaming request.
        assertEquals(1, malformed.requests.size)
    }
}
