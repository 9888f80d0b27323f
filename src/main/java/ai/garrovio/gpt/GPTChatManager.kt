/*
 * Runs a chat with an AI model about a graph of nodes, and generates new nodes from a prompt. Each
 * chat request is built as one system context message, then earlier turns as user/assistant pairs,
 * then the new user text. The system context is either a forced string or a mode template filled
 * with a JSON description of the current nodes. Answers go into an in-memory history, and the
 * newMessagesAtTheTop setting decides whether new entries go first or last. Context changes go out
 * through a replaying shared flow, and node generation reruns its request until nodes come back or
 * the retry limit is used up.
 */
package ai.garrovio.gpt

import ai.garrovio.core.graph.node.Node
import ai.garrovio.core.graph.node.NodeIntrospectionBase
import ai.garrovio.core.graph.node.compiled.CompiledNode
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.columnMeta.GPTColumnMeta
import ai.garrovio.gpt.config.AIModelConfigs
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.gpt.domain.GPTChatMode
import ai.garrovio.gpt.domain.InputData
import ai.garrovio.gpt.domain.RequestWithInputs
import ai.garrovio.tools.config.GarrovioConfig
import ai.garrovio.tools.coroutines.launchInWithLogException
import ai.garrovio.tools.coroutines.onEachWithTryCatch
import ai.garrovio.tools.tools.idGenerator
import ai.garrovio.types.identifiers.EnrichmentApiKeyId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GPTChatManager(
    aiService: AIService,
    private val coroutineScope: CoroutineScope,
    private val serializer: Json,
    garrovioConfig: GarrovioConfig,
    aiModelConfigs: AIModelConfigs,
) : GPTServiceCall(aiService, garrovioConfig, aiModelConfigs) {

    /**
     * Each mode keeps its own temperature, seeded from config; the temperature property below
     * reads and writes the one for the current mode.
     */
    private var chatTemperature: Double = gptConfig.chatTemperature

    private var nodesGenerationTemperature: Double = gptConfig.nodesGenerationTemperature

    private var graphContext: String = ""
    private var forceChatContext: String? = null

    /**
     * With replay = 1, a new subscriber gets the latest context at once, and DROP_OLDEST keeps
     * emit from suspending when subscribers lag.
     */
    private val sharedChatContextFlow: MutableSharedFlow<String> = MutableSharedFlow(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    var chatMode: GPTChatMode = GPTChatMode.GeneralChat
        set(value) {
            // Switching to a different mode clears any forced context so the new mode's template
            // takes effect; setting the same mode keeps it but still re-emits.
            if (field != value) {
                setForceChatContext(null)
            }
            field = value
            emitChatContextChanges()
        }

    private val chatHistory = mutableListOf<GPTRequest>()

    var temperature: Double
        get() = if (chatMode == GPTChatMode.GenerateNodes) nodesGenerationTemperature else chatTemperature
        set(value) {
            if (chatMode == GPTChatMode.GenerateNodes) {
                nodesGenerationTemperature = value
            } else {
                chatTemperature = value
            }
        }

    private fun emitChatContextChanges() {
        // chatContext is read inside the launched coroutine, so the value emitted is the one
        // current when the coroutine runs, not when this was called.
        coroutineScope.launch {
            sharedChatContextFlow.emit(chatContext)
        }
    }

    /**
     * Returns the collecting Job; cancelling it ends the subscription, and thanks to replay the
     * listener first receives the latest emitted context.
     */
    fun subscribeChatContext(listener: (String) -> Unit): Job = sharedChatContextFlow
        .onEachWithTryCatch(
            logger = logger,
            errorMessage = { "GPT Manager context subscription error: ${it.message}" },
        ) { listener(it) }
        .launchInWithLogException(
            coroutineScope,
            logger,
            "GPTManager",
            errorMessage = { "GPT Manager context subscription error: ${it.message}" },
        )

    fun setGraphContext(nodes: Collection<Node>) {
        // UNDISPATCHED runs the body in the caller's thread until its first suspension; this body
        // never suspends, so graphContext is already updated when setGraphContext returns.
        coroutineScope.launch(
            start = CoroutineStart.UNDISPATCHED,
        ) {
            logger.debug { "Set new gpt graph context" }
            graphContext = descriptionForGPT(nodes)
            // Only AboutFlow mode re-emits on a graph change; other modes get the new graph text
            // only when their context is next read.
            if (chatMode == GPTChatMode.AboutFlow) {
                emitChatContextChanges()
            }
        }
    }

    private fun descriptionForGPT(nodes: Collection<Node>): String {
        // Nodes are numbered by position from 1, so three nodes become "1", "2" and "3" and the
        // descriptions can refer to each other by these short ids; if an id repeats, toMap keeps
        // the later number.
        val nodeIdToHumanId = nodes.mapIndexed { index, node -> node.id.id to "${index + 1}" }.toMap()
        return nodes.joinToString(
            prefix = "[",
            postfix = "]",
        ) { node ->
            @Suppress("UNCHECKED_CAST")
            val describer = (node.introspectionDescriptor as NodeIntrospectionBase<Node>).createGPTDescriber(node)
            // Each node's description is one element of the bracketed, comma-separated list.
            describer.gptDescription(serializer, nodeIdToHumanId)
        }
    }

    /**
     * Does not emit on its own; subscribers see the change only on the next emit, such as after a
     * chatMode assignment.
     */
    fun setForceChatContext(context: String?) {
        forceChatContext = context
    }

    /**
     * A forced context wins over the mode template; the template gets the node description under
     * the key flow_json.
     */
    val chatContext: String
        get() = forceChatContext ?: GPTConstantContexts.chatContext(
            mode = chatMode,
            contextParams = mapOf("flow_json" to graphContext),
        )

    /**
     * Returns a copied array, so callers cannot change the history list through it.
     */
    fun getChatHistory(): Array<GPTRequest> = chatHistory.toTypedArray()

    fun startNewChat() {
        chatHistory.clear()
    }

    private fun createRequest(request: String, answer: String): GPTRequest {
        // Ids come from the current maximum plus one, not the size, so they stay unique after
        // replacements: with ids 0, 1, 2, replacing id 1 puts id 3 at that position. An empty
        // history starts at 0.
        val maxId = chatHistory.maxOfOrNull { it.id }
        val newId = maxId?.plus(1) ?: 0
        return GPTRequest(
            id = newId,
            request = request,
            answer = answer,
        )
    }

    fun putInHistory(request: String, answer: String) {
        if (gptConfig.newMessagesAtTheTop) {
            chatHistory.add(0, createRequest(request, answer))
        } else {
            chatHistory.add(createRequest(request, answer))
        }
    }

    fun replaceInHistory(id: Int, newRequest: String, newAnswer: String) {
        // An unknown id gives -1 here, and the assignment then throws IndexOutOfBoundsException;
        // the replaced entry gets a new id from createRequest.
        val index = chatHistory.indexOfFirst { it.id == id }
        chatHistory[index] = createRequest(newRequest, newAnswer)
    }

    /**
     * Use this function for pass user request to out model and get the answer
     */
    suspend fun newChatRequest(request: String): String? {
        // If the model returns null, null is returned and the history is left untouched.
        val answer = askGPTChat(
            request = request,
            // A new request stands after the whole history: past its end, or before its top.
            historyUpperLimit = if (gptConfig.newMessagesAtTheTop) -1 else chatHistory.size,
            apiKeyId = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI,
        ) ?: return null

        putInHistory(request, answer)

        return answer
    }

    /**
     * Use this function for editing chat history (send edited request)
     */
    suspend fun editChatRequest(id: Int, newRequest: String): String? {
        // The index doubles as the history limit, so only turns older than the edited one are sent
        // as earlier messages.
        val index = chatHistory.indexOfFirst { it.id == id }

        val answer = askGPTChat(
            request = newRequest,
            historyUpperLimit = index,
            apiKeyId = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI,
        ) ?: return null

        // The edited entry keeps its position but gets a new id, so callers must use the id from
        // the refreshed history for further edits.
        chatHistory[index] = createRequest(newRequest, answer)

        return answer
    }

    // Rebuilds earlier chat turns as user/assistant message pairs
    private fun getPreviousMessages(historyUpperLimit: Int): List<AIRequestChatMessage> {
        val history = if (gptConfig.newMessagesAtTheTop) {
            // With newest-first ordering, entries after historyUpperLimit are older turns;
            // reversing puts them oldest-first. For newChatRequest the limit is -1, so the whole
            // history is sent; for an edit at index 2 of 5, entries 3 and 4 are sent as 4 then 3.
            chatHistory.drop(historyUpperLimit + 1).reversed()
        } else {
            // Oldest-first already, so the entries before the limit are the older turns; for
            // newChatRequest the limit equals the size, so all of them are sent.
            chatHistory.take(historyUpperLimit)
        }

        // Each stored turn becomes two messages, the user request and then the assistant answer.
        return history.flatMap { previousRequest ->
            listOf(
                AIRequestChatMessage(previousRequest.request, AIRequestRole.USER),
                AIRequestChatMessage(previousRequest.answer, AIRequestRole.ASSISTANT),
            )
        }
    }

    private fun getContextMessages(): List<AIRequestChatMessage> {
        val fullContext = chatContext
        logger.info { "Generated context:\n$fullContext" }
        // A context over maxCharsSent is replaced by the generic chat context built without
        // parameters, so the model still gets a system message but no graph.
        return if (fullContext.length > maxCharsSent) {
            logger.info { "Graph is too big: fullContext.length = ${fullContext.length}, maxCharsSent = $maxCharsSent" }
            graphTooBigChatMessage
        } else {
            listOf(
                AIRequestChatMessage(fullContext, AIRequestRole.SYSTEM),
            )
        }
    }

    private suspend fun askGPTChat(request: String, historyUpperLimit: Int, apiKeyId: EnrichmentApiKeyId): String? {
        logger.info { "Running request:\n$request" }
        val contextMessage = getContextMessages()
        val previousMessages = getPreviousMessages(historyUpperLimit)
        val requestId = idGenerator.generateId()
        // Message order is system context, earlier turns oldest-first, then the new request; the
        // chat temperature is used even when the mode is GenerateNodes.
        val aiRequest = buildAIRequest(
            requestId = requestId,
            messages = contextMessage + previousMessages + AIRequestChatMessage(request, AIRequestRole.USER),
            temperature = chatTemperature,
            defaultAIModelConfig = defaultModelConfig,
            apiKeyId = apiKeyId,
        )

        return runRequest(aiRequest)
    }

    suspend fun generateNewNodes(
        request: String,
        inputNodes: Collection<CompiledNode>,
    ): Pair<NodesGenerated, Map<String, String>> {
        // Input nodes get aliases by position, such as "input1" and "input2", which stand in for
        // raw ids in the prompt.
        val nodeIdToHumanId = inputNodes
            .mapIndexed { index, node -> node.id.id to "input${index + 1}" }
            .toMap()
        val inputs = inputNodes.map { node ->
            InputData(
                alias = nodeIdToHumanId[node.id.id]
                    ?: throw IllegalArgumentException("There is no id in nodeIdToHumanId for ${node.id.id}"),
                data = node.providedFields.map { GPTColumnMeta(name = it.name, type = it.type.humanName) },
            )
        }
        val requestWithInputs = RequestWithInputs(
            prompt = request,
            inputsData = inputs,
            systemToHuman = emptyMap(),
            resultSchema = "",
        )

        // The alias map is returned with the result so the caller can map aliases in the generated
        // nodes back to real node ids.
        return generateFlow(
            inputs = requestWithInputs,
            apiKeyId = EnrichmentApiKeyId.SYSTEM_API_KEY_OPEN_AI,
        ) to nodeIdToHumanId
    }

    // Reruns the request until at least one of the generated node lists is not empty
    private suspend fun runFlowGeneration(request: AIRequest): NodesGenerated  {
        // Attempts run while numberOfReruns is at most the limit, so a limit of 2 allows three
        // requests.
        var numberOfReruns = 0
        var data: NodesGenerated? = null
        // The loop stops once either list of generated nodes is non-empty; a null response keeps
        // the previous data and still uses up an attempt.
        while (
            (data == null || (data.generatedPromptNodes.isNullOrEmpty() && data.generatedChartNodes.isNullOrEmpty()))
            && numberOfReruns <= gptConfig.maxNumberOfAttemptedReruns
        ) {
            logger.info { "${numberOfReruns + 1}-th attempt" }
            val response = runRequest(request)

            response?.let {
                // A reply that fails to parse ends generation at once with an error result instead
                // of retrying.
                data = try {
                    json.decodeFromString(NodesGenerated.serializer(), it)
                } catch (e: SerializationException) {
                    logger.catching(e)
                    return NodesGenerated(error = "GPT response was in incorrect format: $it")
                }
            }
            numberOfReruns++
        }
        // It throws only when every attempt returned null; data with both lists empty after the
        // last attempt is returned as it is.
        return data ?: throw IllegalArgumentException("GPT flow generation produces an empty result: $request")
    }

    private suspend fun generateFlow(inputs: RequestWithInputs, apiKeyId: EnrichmentApiKeyId): NodesGenerated {
        logger.info { "Prompt: ${inputs.prompt}" }

        val requestId = idGenerator.generateId()
        // The inputs' column metadata is serialized to JSON and embedded in the system context.
        val context = GPTConstantContexts.flowCreationContext(
            serializer.encodeToString(inputs.inputsData)
        )
        logger.info { "Context:\n$context" }
        // The request names the nodesGeneration tool as its choice, so the reply is expected in
        // the NodesGenerated format parsed in runFlowGeneration.
        val aiRequest = buildAIRequest(
            requestId = requestId,
            messages = listOf(
                AIRequestChatMessage(
                    content = context,
                    role = AIRequestRole.SYSTEM,
                ),
                AIRequestChatMessage(
                    content = inputs.prompt,
                    role = AIRequestRole.USER,
                ),
            ),
            temperature = nodesGenerationTemperature,
            defaultAIModelConfig = defaultModelConfig,
            tools = listOf(GPTFormatterFunctions.nodesGeneration),
            toolChoiceName = GPTFormatterFunctions.NODES_GENERATION_NAME,
            apiKeyId = apiKeyId,
        )
        return runFlowGeneration(aiRequest)
    }

    private companion object {
        val logger = KotlinLogging.logger {}
        /**
         * Built once from the template without parameters, so it carries no graph description.
         */
        val graphTooBigChatMessage: List<AIRequestChatMessage> = listOf(
            AIRequestChatMessage(GPTConstantContexts.chatContext(), AIRequestRole.SYSTEM)
        )
    }
}
