package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.json.JsonPrimitive

/**
 * The constants go out as JSON strings by name, so renaming one changes what the model is offered.
 */
enum class AggregationKind {
    Sum,
    Avg,
    Min,
    Max,
    Count;

    companion object {
        /** The kinds as the JSON values offered to the language model. */
        val jsonEntries: List<JsonPrimitive> = entries.map { JsonPrimitive(it.name) }
    }
}
