/*
 * Groups a prompt with its input data, a string-to-string map and a result schema string.
 */
package ai.garrovio.gpt.domain

data class RequestWithInputs(
    val prompt: String,
    val inputsData: List<InputData>,
    val systemToHuman: Map<String, String>,
    val resultSchema: String
)
