/*
 * Holds the fixed and templated instruction texts used as model contexts for chat, column
 * generation, schema design, flow building and SQL renaming. The functions splice run-time data
 * such as row counts, input descriptions, enum names and rename rules into raw-string templates.
 * Most of these templates end with trimIndent, which removes the source indentation. Each call
 * builds a new string from its arguments and the current enum entries.
 */
package ai.garrovio.gpt

import ai.garrovio.core.graph.introspection.kind.enums.AggregationKind
import ai.garrovio.core.graph.introspection.kind.enums.ChartType
import ai.garrovio.gpt.domain.GPTChatMode

object GPTConstantContexts {

    /**
     * Private text that chatContext returns both for GeneralChat and as the fallback for any other
     * mode.
     */
    private const val GENERAL_CHAT_CONTEXT = """You are a helpful assistant inside the data transformation tool Tabula.io. Your task is to give information following the user’s request."""

    /**
     * Public val, not const, and it ends right after the colon with no trailing newline, so any
     * appended text continues on the same line.
     */
    val queryWithDataContextPrefix = """Your task is to return a new single NON-EMPTY column based on the user’s prompt and information from the existing columns.
Here are existing columns:"""

    /**
     * Raw string without trimIndent, so its lines are sent exactly as written. It asks for a flat
     * Draft-07 object schema wrapped in name, strict and schema keys. Its example shows
     * backtick-quoted names treated as existing properties that must not reappear in the output.
     */
    val STRUCTURED_OUTPUT_SCHEMA_PROMPT = """Task: Your task is to analyse users prompts and create properties for the requested information. If the user prompt mentions `property names`, it refers to existing properties - do not add these properties to the output; only create properties for new information. Return a single JSON object of type json_schema that defines the expected response structure for the user’s request, using JSON-Schema Draft-07. 

- Use "type": "object" at the top level
- Every property must include "type" and "description"
- Always put all property names in "required"
- Include "additionalProperties": is always false 
- Property names: Title Case, spaces allowed
- Always keep the schema flat, do not generate nested properties
- Wrap the schema exactly like this - nothing more, nothing less:
{
  "name": "<Short_Schema_Name>",
  "strict": true,
  "schema": { ... }   // the JSON-Schema root object
}

Example:

User prompt: "using `ID` and `Email` return player's name and score"

Your output:
{
  "name": "Record_Score",
  "strict": true,
  "schema": {
    "type": "object",
    "properties": {
      "Player Name": {
        "type": "string",
        "description": "Full name of the player"
      },
      "Player Score": {
        "type": "integer",
        "description": "Player's score as a whole number"
      }
    },
    "required": ["Player Name", "Player Score"],
    "additionalProperties": false
  }
}"""

    /**
     * Built at call time: aggregation names come from AggregationKind.entries, and the chart
     * count, names and per-type lines come from ChartType.entries. With the three types handled by
     * chartDescription, the text reads "There are 3 types of chart node". inputsDescription is
     * inserted verbatim before trimIndent runs.
     */
    fun flowCreationContext(inputsDescription: String) = """
                For completing this ask you can do only one operation: you can create something called "prompt node" or "chart node".
                
                Both node types have it's own unique "id" different from input nodes ids and short, descriptive "name".
                
                Prompt node is connected to other nodes or input tables by means of "firstInputNodeId" and "inputNodeIds". It can use only the data from entities it is connected to. 
                Prompt node has a "generatedPrompt" property: it contains a detailed natural language description of what this node does with data that it receives from inputs.
                Prompt usually uses column names enclosed in ` to reference them.
                
                Chart node is connected to other nodes or input tables by means of "inputId". It can use only the data from the entity it is connected to.
                Chart node has two properties: "categories" and "aggregationExpressions". 
                Categories is a column name and aggregation expressions is a list of aggregation function calls on columns. 
                You can use only the columns from input described by "inputId" and only these aggregations functions: ${AggregationKind.entries.joinToString { it.name }}.
                There are ${ChartType.entries.size} types of chart node: ${ChartType.entries.joinToString { it.name }}.
                ${ChartType.entries.joinToString("\n") { chartDescription(it) }}
                
                Your task is to generate prompt nodes and chart nodes and connect them among themselves or to input tables by "id" to achieve the goal user is setting in his request.
                Here are input tables in JSON format: table id, array of columns.
                $inputsDescription
                
                Never give any other comments, return only node descriptions.
            """.trimIndent()

    /**
     * A when expression with no else branch must name every ChartType entry, so a new entry needs
     * a line here before the code compiles.
     */
    private fun chartDescription(type: ChartType): String = when (type) {
        ChartType.Bar -> "Bar chart uses categories column as Y and aggregations as X"
        ChartType.Column -> "Column chart uses categories column as X and aggregations as Y"
        ChartType.Line -> "Line chart uses categories column as X-axis and aggregations as Y-axis"
    }

    /**
     * Both parameters have defaults, so a bare call returns the general context. contextParams is
     * read only in the AboutFlow branch.
     */
    fun chatContext(mode: GPTChatMode = GPTChatMode.GeneralChat, contextParams: Map<String, String> = emptyMap()) = when (mode) {
        GPTChatMode.GeneralChat -> GENERAL_CHAT_CONTEXT

        // A missing flow_json or sample_data key is printed as the literal text null, because the
        // map lookup returns null and string templates render it.
        GPTChatMode.AboutFlow -> """Your task is to give information about the data flow described for your following the user’s request. The data flow is a graph of nodes, each of them describing a transformation over data. Flow description: ${contextParams["flow_json"]}. There is a sample of data: ${contextParams["sample_data"]}"""

        GPTChatMode.NewTable -> """Your task is to generate a new table with data following the user’s request. Always return the table in markdown format. Markdown tables must have outer borders."""

        else -> GENERAL_CHAT_CONTEXT
    }

    /**
     * Puts dataSize into the required count, so 3 gives "Return exactly 3 values". It also fixes a
     * one-line JSON shape with name, type, naturalLanguageDescription and arrayOfValues.
     */
    fun noDataQueryContext(dataSize: Int) = """
            Your task is to return a new single column with values based on the user’s prompt. 
            Return exactly $dataSize values in JSON format like:{"name":"column_name","type":"String","naturalLanguageDescription":"String","arrayOfValues":[]} all in one line, do not pretty-print it
            Convert all values to string.
            Never give any verbal comments.
        """.trimIndent()

    /**
     * trimIndent drops only the first empty line, so the result keeps a leading blank line that
     * separates it from text placed before it.
     */
    fun queryWithDataContextSuffix(expectedColumnSize: Int) = """
            
            You should return new column that should contain same $expectedColumnSize values. 
            First value is a result of user request operation on first values in input column, second is a result of running the request on second values and so on.
            For each value in input column(s) there should be a value in new column.
            New column size should be the same as input columns.
            Please check that arrayOfValues contains same amount of values as input column arrayOfValues
            Never give any verbal comments. 
        """.trimIndent()

    /**
     * Rules are joined with a newline plus the template's own indent, so trimIndent strips them
     * evenly with the rest. A null sql prints as null.
     */
    fun nameReplacementContext(sql: String?, replacements: List<String>) = """
            This is sql query that uses PostgreSQL 14.9.0 dialect:
            $sql
            Your task is to replace tables and column names in this SQL according to the following rules and return new SQL in sqlWithReplacedNames. 
            The rules:
            ${replacements.joinToString("\n            ")}
            Skip newly created names after “AS” statements. 
            You can't add aliases to replacements, mustn't use “AS” statements.
            Before returning result make sure sqlWithReplacedNames is not empty and is not equal to sqlWithOriginalNames.
            Never give any verbal comments. 
        """.trimIndent()

}
