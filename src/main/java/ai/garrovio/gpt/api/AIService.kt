/*
 * Binds the remote-service contract to one suspending call from AIRequest to AIAnswer.
 */
package ai.garrovio.gpt.api

import ai.garrovio.core.api.RemoteService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest

interface AIService : RemoteService<AIRequest, AIAnswer>{
    override suspend fun request(request: AIRequest): AIAnswer
}
