package ai.garrovio.core.graph.node.compiled

import ai.garrovio.core.graph.node.NodeId
import ai.garrovio.types.graph.field.CompiledField

/**
 * A node of the flow graph after compilation, with the fields it provides to the nodes after it.
 */
interface CompiledNode {
    val id: NodeId
    /**
     * Node generation sends these fields as an input table's columns, with empty example arrays.
     */
    val providedFields: List<CompiledField>
}
