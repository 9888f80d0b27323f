package ai.garrovio.tools.config

/**
 * Settings of the requests to the language model.
 */
data class GPTConfig(
    val model: String = "gpt-5.4",
    val webSearchModel: String = "gpt-5.4",
    val chatTemperature: Double = 0.7,
    val nodesGenerationTemperature: Double = 0.2,
    val generationTemperature: Double = 0.2,
    val newMessagesAtTheTop: Boolean = false,
    val maxNumberOfAttemptedReruns: Int = 2,
    val maxNumberOfParallelRequests: Int = 5,
    val maxTokensSent: Int = 4000,
    val maxTokensInAnswer: Int = 2000,
    val maxDataInSQLGenerationContext: Int = 10,
)
