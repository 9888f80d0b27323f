/*
 * Tests the chat manager against a backend that records each request and answers it from a lambda.
 * The tests cover how history is stored and sent in both orders, how the system context comes from
 * the chat mode, a forced text or the node graph, and how temperature follows the mode. They also
 * check how node generation names its inputs and retries. Each chat runs in backgroundScope, so
 * the graph test calls runCurrent before it checks the context.
 */
package ai.garrovio.gpt

import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeGPTDescriber
import ai.garrovio.core.graph.node.NodeId
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.gpt.GPTConstantContexts.chatContext
import ai.garrovio.gpt.domain.AIRequestRole.SYSTEM
import ai.garrovio.gpt.domain.AIRequestRole.USER
import ai.garrovio.gpt.domain.GPTChatMode
import ai.garrovio.tools.config.GPTConfig
import ai.garrovio.types.graph.expression.FieldType
import ai.garrovio.types.graph.field.CompiledField
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GPTChatManagerTest {
    /**
     * A node whose describer returns JSON holding its short id and its text, so the expected
     * flow_json can be written out by hand.
     */
    private class TestNode(override val id: NodeId, val text: String) : Node {
        override val introspectionDescriptor = Describer
    }

    private object Describer : NodeIntrospectionBase<TestNode> {
        /**
         * Looks the node's own id up in the id map, so the output shows the short id given to it,
         * such as "1", and not "a".
         */
        override fun createGPTDescriber(node: TestNode) =
            NodeGPTDescriber { _, ids -> "{\"id\":\"${ids[node.id.id]}\",\"text\":\"${node.text}\"}" }
    }

    /**
     * A compiled node offering the given fields, used as an input to node generation.
     */
    private fun compiledNode(id: String, vararg fields: CompiledField) = object : CompiledNode {
        override val id = NodeId(id)
        override val providedFields = fields.toList()
    }

    private val echo = TestBackend { "answer to " + it.text(USER) }

    @Test
    fun `chat sends the mode's context, the earlier turns oldest first and the request, and stores the turn`() = runTest {
        // Runs twice because the stored order depends on newMessagesAtTheTop, while the sent order
        // must not.
        for (newAtTop in listOf(false, true)) {
            val backend = TestBackend { "answer to " + it.text(USER) }
            val chat = backend.chat(backgroundScope, GPTConfig(newMessagesAtTheTop = newAtTop, chatTemperature = 0.3))
            chat.chatMode = GPTChatMode.NewTable
            assertEquals("answer to q1", chat.newChatRequest("q1"))
            chat.newChatRequest("q2")
            chat.newChatRequest("q3")
            val sent = backend.requests.last()
            // After three turns the request holds six messages: the context, then q1 and its
            // answer, then q2 and its answer, then q3.
            assertEquals(listOf(chatContext(GPTChatMode.NewTable), "q1", "answer to q1", "q2", "answer to q2", "q3"), sent.contents())
            assertEquals(SYSTEM, sent.messages.first().role)
            assertEquals(0.3, sent.temperature)
            val stored = chat.getChatHistory().map { it.request }
            // With newMessagesAtTheTop the history is kept newest first, so q3 comes before q1.
            assertEquals(if (newAtTop) listOf("q3", "q2", "q1") else listOf("q1", "q2", "q3"), stored)

            // After startNewChat, only the turn added through putInHistory comes before q4.
            chat.startNewChat()
            chat.putInHistory("p", "a")
            chat.newChatRequest("q4")
            assertEquals(listOf(chatContext(GPTChatMode.NewTable), "p", "a", "q4"), backend.requests.last().contents())
        }
    }

    @Test
    fun `an edit sends only the turns before it and replaces the entry under a new id`() = runTest {
        for (newAtTop in listOf(false, true)) {
            val backend = TestBackend { "answer to " + it.text(USER) }
            val chat = backend.chat(backgroundScope, GPTConfig(newMessagesAtTheTop = newAtTop))
            listOf("q1", "q2", "q3").forEach { chat.newChatRequest(it) }
            val old = chat.getChatHistory().first { it.request == "q2" }
            // Editing q2 sends only q1's turn as history, and the answer is made from the edited
            // text.
            assertEquals("answer to e2", chat.editChatRequest(old.id, "e2"))
            assertEquals(listOf(chatContext(), "q1", "answer to q1", "e2"), backend.requests.last().contents())
            val history = chat.getChatHistory()
            assertEquals(if (newAtTop) listOf("q3", "e2", "q1") else listOf("q1", "e2", "q3"), history.map { it.request })
            val edited = history.single { it.request == "e2" }
            // The edited entry keeps q2's place but gets the next id after the three first turns,
            // 3; replaceInHistory then gives 4 and drops id 3.
            assertEquals(3, edited.id)

            chat.replaceInHistory(edited.id, "r2", "a2")
            assertEquals(GPTRequest(4, "r2", "a2"), chat.getChatHistory().single { it.request == "r2" })
            assertNull(chat.getChatHistory().find { it.id == edited.id })
        }
    }

    @Test
    fun `chat about the flow describes every node with short ids, tells listeners, and drops an oversized graph`() = runTest {
        // A maxTokensSent of 300 is the limit that the 50-node graph below exceeds.
        val chat = echo.chat(backgroundScope, GPTConfig(maxTokensSent = 300))
        val seen = mutableListOf<String>()
        chat.subscribeChatContext { seen += it }
        chat.chatMode = GPTChatMode.AboutFlow
        chat.setGraphContext(listOf(TestNode(NodeId("a"), "x"), TestNode(NodeId("b"), "y")))
        // Runs the pending background work, so the context and the listener are updated before the
        // checks.
        runCurrent()
        // The short ids are 1 and 2, in the order the nodes were given, and the descriptions are
        // joined by a comma and a space.
        val expected = chatContext(
            GPTChatMode.AboutFlow,
            mapOf("flow_json" to """[{"id":"1","text":"x"}, {"id":"2","text":"y"}]"""),
        )
        assertEquals(expected, chat.chatContext)
        assertEquals(expected, seen.last())
        chat.newChatRequest("q")
        assertEquals(expected, echo.requests.last().text(SYSTEM))

        // Fifty long node descriptions exceed the limit, so the graph is dropped and the plain
        // default context is sent.
        chat.setGraphContext(List(50) { TestNode(NodeId("n$it"), "a node with a long description") })
        chat.newChatRequest("q")
        assertEquals(chatContext(), echo.requests.last().text(SYSTEM))
    }

    @Test
    fun `a forced context wins until the mode changes`() = runTest {
        val chat = echo.chat(backgroundScope)
        chat.setForceChatContext("forced")
        chat.chatMode = GPTChatMode.GeneralChat
        chat.newChatRequest("q")
        assertEquals("forced", echo.requests.last().text(SYSTEM))
        // Changing the mode clears the forced text, and the mode's own context comes back.
        chat.chatMode = GPTChatMode.NewTable
        assertEquals(chatContext(GPTChatMode.NewTable), chat.chatContext)
    }

    @Test
    fun `node generation has its own temperature, chat keeps the chat temperature`() = runTest {
        // Generation requests carry tools and chat requests do not, so the backend answers each
        // kind by that.
        val backend = TestBackend { if (it.tools == null) "chat" else """{"generatedPromptNodes":[],"generatedChartNodes":[]}""" }
        val chat = backend.chat(backgroundScope, GPTConfig(chatTemperature = 0.3, maxNumberOfAttemptedReruns = 0))
        chat.chatMode = GPTChatMode.GenerateNodes
        // Set while in GenerateNodes mode, this value applies only to node generation.
        chat.temperature = 0.9
        chat.generateNewNodes("p", emptyList())
        chat.newChatRequest("q")
        // Generation used 0.9, while the chat request kept the chatTemperature of 0.3.
        assertEquals(listOf(0.9, 0.3), backend.requests.map { it.temperature })
        chat.chatMode = GPTChatMode.GeneralChat
        assertEquals(0.3, chat.temperature)
    }

    @Test
    fun `new nodes are generated from the inputs named input1, input2`() = runTest {
        // The answer names inputs by their short ids, input1 and input2, as the model sees them.
        val answer = """{"generatedPromptNodes":[{"id":"p","name":"P","firstInputNodeId":"input1",""" +
            """"inputNodeIds":["input2"],"generatedPrompt":"join"}],"generatedChartNodes":[{"id":"c","name":"C",""" +
            """"inputId":"input1","categories":"Name","aggregationExpressions":[{"aggregation":"Sum","column":"Age"}],"chartType":"Bar"}]}"""
        val backend = TestBackend { answer }
        val inputs = listOf(
            compiledNode("a", CompiledField("Name", FieldType.STRING)),
            compiledNode("b", CompiledField("Age", FieldType.INTEGER)),
        )
        val (generated, ids) = backend.chat(backgroundScope).generateNewNodes("join them", inputs)
        // The returned map turns node ids a and b into the names used in the prompt.
        assertEquals(mapOf("a" to "input1", "b" to "input2"), ids)
        assertEquals(listOf("input2"), generated.generatedPromptNodes!!.single().inputNodeIds)
        assertEquals(listOf(Aggregation("Sum", "Age")), generated.generatedChartNodes!!.single().aggregationExpressions)
        val sent = backend.requests.single()
        assertEquals("generate_nodes", sent.toolChoiceName)
        assertEquals(listOf("generate_nodes"), sent.tools!!.map { it.name })
        assertEquals("join them", sent.text(USER))
        // Fields go out with empty example arrays, because compiled fields hold no values.
        val tables = """[{"alias":"input1","data":[{"name":"Name","type":"string","example":[]}]},""" +
            """{"alias":"input2","data":[{"name":"Age","type":"integer","example":[]}]}]"""
        assertTrue(tables in sent.text(SYSTEM))
    }

    @Test
    fun `node generation asks again after an empty result, a malformed answer ends it, no answer throws`() = runTest {
        val gpt = GPTConfig(maxNumberOfAttemptedReruns = 2)
        val empty = TestBackend { """{"generatedPromptNodes":[],"generatedChartNodes":[]}""" }
        assertTrue(empty.chat(backgroundScope, gpt).generateNewNodes("p", emptyList()).first.generatedPromptNodes!!.isEmpty())
        // An empty result is asked again: one request plus maxNumberOfAttemptedReruns (2) reruns
        // makes 3 requests.
        assertEquals(3, empty.requests.size)

        val malformed = TestBackend { "no nodes" }
        val result = malformed.chat(backgroundScope, gpt).generateNewNodes("p", emptyList()).first
        // A malformed answer comes back at once as an error text, with no rerun.
        assertEquals(NodesGenerated(error = "GPT response was in incorrect format: no nodes"), result)
        assertEquals(1, malformed.requests.size)

        val silent = TestBackend { null }
        // A missing answer is retried like an empty one, and after 3 requests the call throws.
        assertFailsWith<IllegalArgumentException> { silent.chat(backgroundScope, gpt).generateNewNodes("p", emptyList()) }
        assertEquals(3, silent.requests.size)
    }
}
