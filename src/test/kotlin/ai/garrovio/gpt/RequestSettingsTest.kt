/*
 * Tests how GPTManagerImpl turns an optional AIRequestConfig, a GPTConfig and the model list into
 * the AIRequest it sends, and how AppAIServiceHttpClient sends that request and handles a failure.
 * Each manager test runs one manager call against a TestBackend and reads back the request the
 * backend recorded. The model list here has a default model, a model that forces web search, and a
 * reasoning model that refuses temperature and topP. Other tests check how AIModelConfigs.from
 * falls back to DefaultAIModelConfigs, and what an HTTP 500 reply from the backend turns into.
 */
package ai.garrovio.gpt

import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import ai.garrovio.gpt.api.AppAIServiceHttpClient
import ai.garrovio.gpt.config.AIModelConfig
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.config.AIModelFeatures
import ai.garrovio.gpt.config.AIModelId
import ai.garrovio.gpt.config.DefaultAIModelConfigs
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestConfig
import ai.garrovio.gpt.domain.AIRequestToolType
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RequestSettingsTest {
    private val key = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI
    /**
     * Name and model id are the same string, so assertions compare request.model with that plain
     * string.
     */
    private fun model(id: String, features: AIModelFeatures = AIModelFeatures(), default: Boolean = false) =
        AIModelConfig(name = id, model = AIModelId(id), features = features, isSystemDefault = default)

    /**
     * "plain" is the only model marked as system default, so requests without a model setting use
     * it.
     */
    private val models = AIModelConfigs.from(
        listOf(
            model("plain", default = true),
            model("search", AIModelFeatures(webSearch = true, forceWebSearch = true)),
            model("reasoner", AIModelFeatures(reasoning = true, temperature = false, topP = false)),
        )
    )

    /**
     * single() makes the test fail unless the manager sent exactly one request for the magic
     * column value.
     */
    private suspend fun magicColumnRequest(config: AIRequestConfig?): AIRequest {
        val backend = TestBackend { "v" }
        backend.manager(GPTConfig(generationTemperature = 0.2), models)
            .calculateMagicColumnValue("p", listOf("x"), listOf("h"), FieldType.STRING, key, config)
        return backend.requests.single()
    }

    /**
     * Returns only the first recorded request and, unlike magicColumnRequest, does not check how
     * many were sent.
     */
    private suspend fun sqlRequest(config: AIRequestConfig, webSearchModel: String = "search"): AIRequest {
        val backend = sqlBackend()
        backend.manager(GPTConfig(webSearchModel = webSearchModel), models).generateSQL(ordersQuery(), key, config)
        return backend.requests.first()
    }

    @Test
    fun `a request carries the chosen model and only the settings its features allow`() = runTest {
        val plain = magicColumnRequest(null)
        // With a null config the request takes the system default "plain" and temperature 0.2 from
        // GPTConfig, and leaves topP, reasoning effort and tools unset.
        assertEquals(listOf("plain", 0.2, null, null), listOf(plain.model, plain.temperature, plain.topP, plain.reasoningEffort))
        assertNull(plain.tools)

        val configured = magicColumnRequest(AIRequestConfig(model = "plain", temperature = 0.9, topP = 0.4))
        assertEquals(0.9 to 0.4, configured.temperature to configured.topP)

        // The reasoner's features turn temperature and topP off, so the given 0.9 and 0.4 are
        // dropped, while reasoning effort HIGH is kept.
        val reasoning = magicColumnRequest(
            AIRequestConfig(model = "reasoner", temperature = 0.9, topP = 0.4, reasoningEffort = IntensityMode.HIGH)
        )
        assertEquals(listOf("reasoner", null, null, IntensityMode.HIGH), listOf(reasoning.model, reasoning.temperature, reasoning.topP, reasoning.reasoningEffort))

        // Asking "plain" for web search switches the model to GPTConfig.webSearchModel ("search").
        // The web_search tool comes before execute_sql, and context size LOW is sent as "low".
        val search = sqlRequest(AIRequestConfig(model = "plain", webSearch = true, webSearchContextSize = IntensityMode.LOW))
        assertEquals("search", search.model)
        assertEquals(listOf("web_search", "execute_sql"), search.tools!!.map { it.name })
        assertEquals(AIRequestToolType.WEB_SEARCH, search.tools!!.first().type)
        assertEquals(mapOf("search_context_size" to "low"), search.tools!!.first().properties)
        assertEquals("web_search_preview", search.toolChoiceName)
        // When webSearchModel is "plain", which does not force web search, the tool choice stays
        // execute_sql rather than web_search_preview.
        assertEquals("execute_sql", sqlRequest(AIRequestConfig(model = "plain", webSearch = true), webSearchModel = "plain").toolChoiceName)
    }

    @Test
    fun `model configurations fall back to the defaults`() {
        // An empty list gives the whole default set, with gpt54 as the system default.
        assertEquals(AIModelConfigs(DefaultAIModelConfigs.configs, DefaultAIModelConfigs.gpt54), AIModelConfigs.from(emptyList()))
        assertEquals(DefaultAIModelConfigs.configs.single { it.isSystemDefault }, DefaultAIModelConfigs.systemDefault)
        assertEquals(model("plain", default = true), models.systemDefault)
        // When no model is marked as default, the given configs are kept as they are, but
        // systemDefault is taken from DefaultAIModelConfigs.
        val unmarked = AIModelConfigs.from(listOf(model("other")))
        assertEquals(listOf(model("other")), unmarked.configs)
        assertEquals(DefaultAIModelConfigs.systemDefault, unmarked.systemDefault)
    }

    @Test
    fun `the AI service posts the request in its envelope and throws the backend's error`() = runTest {
        val sent = mutableListOf<Pair<String, AppApiRequest<AIRequest>>>()
        // Records each call's path and decoded envelope, and always answers with a 500 status and
        // an error body.
        val client = HttpClient(MockEngine { call ->
            sent += call.url.encodedPath to Json.decodeFromString(call.body.toByteArray().decodeToString())
            respond("""{"error":"model down"}""", HttpStatusCode.InternalServerError, headersOf(HttpHeaders.ContentType, "application/json"))
        }) {
            install(ContentNegotiation) { json() }
            defaultRequest { contentType(ContentType.Application.Json) }
        }
        val request = AIRequest.empty.copy(requestId = "r1", model = "plain")
        // The client turns the error reply into an IllegalStateException whose message contains
        // the backend's error text.
        val error = assertFailsWith<IllegalStateException> { AppAIServiceHttpClient(client).request(request) }
        assertTrue("model down" in error.message!!)
        // The envelope pairs the request's requestId with the request itself.
        assertEquals("/api/v1/gpt/chat-completion" to AppApiRequest("r1", request), sent.single())
    }
}
