package ai.garrovio.types.api.data

import kotlinx.serialization.Serializable

/**
 * The envelope of the backend's answer: the result, or the error it met.
 */
@Serializable
data class AppApiResponse<T>(
    val result: T? = null,
    val error: String? = null,
) {
    /**
     * A result sent alongside an error still throws. A missing result with no error throws
     * "Backend error: no result".
     */
    fun receiveOrThrow(): T =
        if (error == null && result != null) result else throw IllegalStateException("Backend error: ${error ?: "no result"}")
}
