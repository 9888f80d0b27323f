/*
 * Posts each AIRequest through the injected Ktor client to the chat-completion path, then reads
 * the reply as an enveloped AIAnswer and unwraps it with receiveOrThrow.
 */
package ai.garrovio.gpt.api

import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.types.api.data.AppApiRequest
import ai.garrovio.types.api.data.AppApiResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class AppAIServiceHttpClient(
    private val client: HttpClient,
) : AIService {
    override suspend fun request(request: AIRequest): AIAnswer {
        val response = client.post("/api/v1/gpt/chat-completion") {
            // The request id is sent twice: once in the envelope and once inside the request
            // itself.
            setBody(AppApiRequest(request.requestId, request))
        }

        return response.body<AppApiResponse<AIAnswer>>().receiveOrThrow()
    }
}
