package ai.garrovio.types.api.data

import kotlinx.serialization.Serializable

/**
 * The envelope of a request to the program's backend.
 */
@Serializable
data class AppApiRequest<T>(
    val requestId: String,
    val request: T,
)
