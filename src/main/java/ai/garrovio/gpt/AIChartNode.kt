/*
 * Holds a serializable description of one chart: its input, categories, aggregations and chart
 * type.
 */
package ai.garrovio.gpt

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires Aggregation to be serializable as well.
 */
@Serializable
data class AIChartNode(
    val id: String,
    val name: String,
    val inputId: String,
    val categories: String,
    val aggregationExpressions: List<Aggregation>,
    val chartType: String
)
