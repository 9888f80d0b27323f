package ai.garrovio.core.api

/**
 * A service of the program reached over the network: one request, one response.
 */
interface RemoteService<Req, Resp> {
    /**
     * Suspends until the response arrives. One call makes one exchange.
     */
    suspend fun request(request: Req): Resp
}
