/*
 * The chart shapes a generated chart node names in chartType.
 */
package ai.garrovio.core.graph.introspection.kind.enums

enum class ChartType {
    Bar,
    Column,
    Line,
}
