/*
 * Package holding the GPTRequest record of one request and its answer.
 */
package ai.garrovio.gpt

data class GPTRequest(val id: Int, val request: String, val answer: String)
