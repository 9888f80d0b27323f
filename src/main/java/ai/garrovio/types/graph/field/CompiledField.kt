/*
 * One output field of a compiled node: its name and its type.
 */
package ai.garrovio.types.graph.field

import ai.garrovio.types.graph.expression.FieldType

data class CompiledField(
    val name: String,
    val type: FieldType,
)
