/*
 * Three serializable intensity levels, with MEDIUM as the default level.
 */
package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

@Serializable
enum class IntensityMode {
    LOW,
    MEDIUM,
    HIGH;

    companion object {
        val default: IntensityMode = MEDIUM
    }
}
