package ai.garrovio.gpt.domain

/**
 * What the chat is about; each mode has its own context (GPTConstantContexts.chatContext).
 */
enum class GPTChatMode {
    /**
     * Assigning a different mode drops a forced context and any temperature set for node
     * generation, as the chat tests show.
     */
    GeneralChat,
    AboutFlow,
    NewTable,
    GenerateNodes,
}
