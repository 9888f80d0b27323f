package ai.garrovio.tools.config

/**
 * The program's configuration. The companion object is the default configuration, read where no
 * instance is at hand (`GarrovioConfig.gpt`).
 */
open class GarrovioConfig(
    val gpt: GPTConfig = GPTConfig(),
) {
    /**
     * The class must stay open for this companion to extend it. Its gpt is a default GPTConfig().
     */
    companion object : GarrovioConfig()
}
