package ai.garrovio.core.graph.node

import kotlinx.serialization.json.Json

/**
 * As a data class, two ids are equal when their strings are.
 */
data class NodeId(val id: String)

/**
 * A node of the flow graph; the calling program hands its nodes in.
 */
interface Node {
    val id: NodeId
    /**
     * The star projection lets nodes of different kinds share one list. Each descriptor is typed
     * to its own node class.
     */
    val introspectionDescriptor: NodeIntrospectionBase<*>
}

/**
 * Describes one kind of node, here: how a node of that kind is told to the language model.
 */
interface NodeIntrospectionBase<N : Node> {
    fun createGPTDescriber(node: N): NodeGPTDescriber
}

fun interface NodeGPTDescriber {
    /**
     * The node's description; other nodes are named by their short ids in nodeIdToHumanId.
     */
    fun gptDescription(serializer: Json, nodeIdToHumanId: Map<String, String>): String
}
