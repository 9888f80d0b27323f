/*
 * The library's example: a caller joins the library as a calling program does, sends one chat
 * request and generates one SQL query from a small table. Backend: env AI_BACKEND_URL
 * (default http://localhost:8089), e.g. the stand-in in stubs/.
 */
package ai.garrovio.example

import ai.garrovio.gpt.GPTChatManager
import ai.garrovio.gpt.GPTManagerImpl
import ai.garrovio.gpt.api.AppAIServiceHttpClient
import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.config.DefaultAIModelConfigs
import ai.garrovio.gpt.domain.InputData
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlin.system.exitProcess

/**
 * runBlocking supplies the CoroutineScope that is handed to GPTChatManager as `this` below.
 */
fun main(): Unit = runBlocking {
    val client = HttpClient(CIO) {
        install(ContentNegotiation) { json() }
        defaultRequest {
            // Relative request paths resolve against AI_BACKEND_URL, or localhost port 8089 when
            // it is unset.
            url(System.getenv("AI_BACKEND_URL") ?: "http://localhost:8089")
            // Every request is sent as JSON; ContentNegotiation's json() encodes and decodes the
            // bodies.
            contentType(ContentType.Application.Json)
        }
    }
    val aiService = AppAIServiceHttpClient(client)
    val config = GarrovioConfig()
    val modelConfigs = AIModelConfigs.from(DefaultAIModelConfigs.configs)

    val chat = GPTChatManager(aiService, this, Json, config, modelConfigs)
    println("Chat: " + chat.newChatRequest("Which node kinds can a flow have?"))

    // Each GPTColumnMeta holds a column's name, type and example values. The values are text even
    // for the float column.
    val orders = InputData(
        alias = "Orders",
        data = listOf(
            GPTColumnMeta("Customer", "string", arrayOf("Ann", "Bob")),
            GPTColumnMeta("Amount", "float", arrayOf("12.5", "40")),
        ),
    )
    // systemToHuman maps system names to the alias and column names above. The returned SQL uses
    // the system names, e.g. c_customer for Customer.
    val query = RequestWithInputs(
        prompt = "List every order",
        inputsData = listOf(orders),
        systemToHuman = mapOf("t_orders" to "Orders", "c_customer" to "Customer", "c_amount" to "Amount"),
        resultSchema = "Customer string, Amount float",
    )
    val sql = GPTManagerImpl(aiService, config, modelConfigs).generateSQL(query, EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI)
    println("SQL: ${sql.sql}")
    // The client is closed before exitProcess so its connections are released.
    client.close()
    // The response cache (cache4k) leaves a worker thread that is not a daemon.
    exitProcess(0)
}
