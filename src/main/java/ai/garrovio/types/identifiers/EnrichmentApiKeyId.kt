package ai.garrovio.types.identifiers

import kotlinx.serialization.Serializable

/**
 * Names the API key a request to an enrichment provider is made with.
 */
@JvmInline
@Serializable
value class EnrichmentApiKeyId(val id: String) {
    companion object {
        /**
         * As a serializable value class, the key id is written as the bare string
         * "system-open-ai".
         */
        val SYSTEM_API_KEY_OPEN_AI = EnrichmentApiKeyId("system-open-ai")
    }
}
