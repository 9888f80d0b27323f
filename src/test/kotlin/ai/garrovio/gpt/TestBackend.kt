/*
 * Provides an in-memory AI backend for the tests, built on a ktor MockEngine and wrapped in the
 * same AppAIServiceHttpClient that real code uses. manager() and chat() build managers on that
 * shared service, so everything they send is decoded and added to requests. The extension
 * functions read message texts out of the recorded requests.
 */
package ai.garrovio.gpt

import ai.garrovio.gpt.api.AppAIServiceHttpClient
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

/** The AI backend as a ktor MockEngine: records every request and answers with [answer]. */
class TestBackend(private val answer: (AIRequest) -> String?) {
    /**
     * The synchronized wrapper keeps appends from concurrent engine calls from corrupting the
     * list.
     */
    val requests: MutableList<AIRequest> = java.util.Collections.synchronizedList(mutableListOf())

    val client = HttpClient(MockEngine { call ->
        val envelope = Json.decodeFromString<AppApiRequest<AIRequest>>(call.body.toByteArray().decodeToString())
        requests += envelope.request
        // A null answer becomes an AIAnswer with a null result, and the reply has the default OK
        // status.
        val body = Json.encodeToString(AppApiResponse(result = AIAnswer(answer(envelope.request))))
        respond(body, headers = headersOf(HttpHeaders.ContentType, "application/json"))
    }) {
        install(ContentNegotiation) { json() }
        defaultRequest { contentType(ContentType.Application.Json) }
    }

    val service = AppAIServiceHttpClient(client)

    /**
     * Every manager built here shares one service, so all their requests go into the same requests
     * list.
     */
    fun manager(gpt: GPTConfig = GPTConfig(), models: AIModelConfigs = AIModelConfigs()) =
        GPTManagerImpl(service, GarrovioConfig(gpt), models)

    /**
     * The chat manager always gets the default AIModelConfigs, whatever models were passed to
     * manager().
     */
    fun chat(scope: CoroutineScope, gpt: GPTConfig = GPTConfig()) =
        GPTChatManager(service, scope, Json, GarrovioConfig(gpt), AIModelConfigs())
}

/**
 * Throws if no message has the role or if the last such message has null content.
 */
fun AIRequest.text(role: AIRequestRole): String = messages.last { it.role == role }.content!!

/**
 * Keeps message order and null contents.
 */
fun AIRequest.contents(): List<String?> = messages.map { it.content }
