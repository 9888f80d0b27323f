/*
 * Builds JSON Schema parameter objects for function-calling tools and wraps each one in an
 * AIRequestTool under a fixed tool name. Two of the tools are built once through lazy properties.
 * The column tool is rebuilt on every call because its schema text includes a row count. All three
 * schemas share the type enum written by addTypeFormatter, so the type names a model may answer
 * with are the same across tools. Each schema is a top-level object with named properties and a
 * required list.
 */
package ai.garrovio.gpt

import ai.garrovio.core.graph.introspection.kind.enums.AggregationKind
import ai.garrovio.core.graph.introspection.kind.enums.ChartType
import ai.garrovio.gpt.domain.AIRequestTool
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object GPTFormatterFunctions {

    /**
     * Writes a "type" property into the builder it is called on: a string limited to seven type
     * names, with the caller's description. As an extension on JsonObjectBuilder, it must be
     * called inside a putJsonObject("properties") block so the entry lands beside the other
     * properties.
     */
    internal fun JsonObjectBuilder.addTypeFormatter(
        description: String
    ) {
        putJsonObject("type") {
            put("type", JsonPrimitive("string"))
            put("description", JsonPrimitive(description))
            // The enum limits the answer to these exact spellings. Adding or renaming one changes
            // the schema of every tool that calls this helper.
            putJsonArray("enum") {
                add(JsonPrimitive("string"))
                add(JsonPrimitive("integer"))
                add(JsonPrimitive("float"))
                add(JsonPrimitive("boolean"))
                add(JsonPrimitive("date"))
                add(JsonPrimitive("time"))
                add(JsonPrimitive("timestamp"))
            }
        }
    }

    /**
     * Public constant, so code outside the object can use the same tool name that the lazy tool
     * below is given.
     */
    const val COLUMN_META_GENERATION_NAME = "result_meta"
    /**
     * Built once on first use; the synchronized lazy lets requests on several threads share it.
     */
    internal val columnMetaGeneration by lazy {
        // Asks for two fields, a name and one of the shared type names, and marks both as
        // required.
        val parameters = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {

                putJsonObject("name") {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive("Result name"))
                }

                addTypeFormatter(description = "Result type")
            }
            // Keys listed here must match property keys declared above. Renaming a property
            // without updating this list leaves the schema requiring a field it no longer
            // describes.
            putJsonArray("required") {
                add(JsonPrimitive("name"))
                add(JsonPrimitive("type"))
            }
        }

        AIRequestTool(
            name = COLUMN_META_GENERATION_NAME,
            description = "Result meta",
            parameters = parameters,
        )
    }

    const val COLUMN_GENERATION_NAME = "add_column"
    /**
     * Not cached, because dataSize is written into the arrayOfValues description; for dataSize 5
     * the text reads "exactly 5 values". The count is given only as description text, and the
     * schema sets no length bound on the array.
     */
    internal fun columnGeneration(dataSize: Int) : AIRequestTool {
        val parameters = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {

                putJsonObject("name") {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive("Generated column name"))
                }

                addTypeFormatter(description = "Generated column type")

                putJsonObject("naturalLanguageDescription") {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive("Column description"))
                }

                // Values are declared as strings whatever type the model picks. The separate type
                // field is the only thing in the result that says how to read them.
                putJsonObject("arrayOfValues") {
                    put("type", JsonPrimitive("array"))
                    put("description", JsonPrimitive("Array with string representations of exactly $dataSize values of generated column."))
                    putJsonObject("items") {
                        put("type", JsonPrimitive("string"))
                    }
                }
            }
            // All four properties are required, so a conforming answer always carries name, type,
            // description and values together.
            putJsonArray("required") {
                add(JsonPrimitive("name"))
                add(JsonPrimitive("type"))
                add(JsonPrimitive("naturalLanguageDescription"))
                add(JsonPrimitive("arrayOfValues"))
            }
        }

        return AIRequestTool(
            name = COLUMN_GENERATION_NAME,
            description = "Add new column",
            parameters = parameters,
        )
    }

    const val NODES_GENERATION_NAME = "generate_nodes"
    /**
     * Describes a graph of generated nodes as two parallel arrays, one for prompt nodes and one
     * for chart nodes, built once on first access like columnMetaGeneration.
     */
    internal val nodesGeneration by lazy {
        val parameters = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {

                putJsonObject("generatedPromptNodes") {
                    put("type", JsonPrimitive("array"))
                    put("description", JsonPrimitive("Array with prompt nodes descriptors"))
                    // The item object has no required list of its own, so the schema does not
                    // force any of a prompt node's fields to be present.
                    putJsonObject("items") {
                        put("type", JsonPrimitive("object"))
                        putJsonObject("properties") {

                            putJsonObject("id") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("Node unique id"))
                            }
                            putJsonObject("name") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("Node name"))
                            }
                            // A prompt node's inputs are split into a single first input id in its
                            // own string field and an array holding any remaining ids.
                            putJsonObject("firstInputNodeId") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("First input node"))
                            }
                            putJsonObject("inputNodeIds") {
                                put("type", JsonPrimitive("array"))
                                put("description", JsonPrimitive("the rest of the input nodes"))
                                putJsonObject("items") {
                                    put("type", JsonPrimitive("string"))
                                }
                            }
                            putJsonObject("generatedPrompt") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("Node prompt that describe what this node does with inputs"))
                            }
                        }
                    }
                }

                putJsonObject("generatedChartNodes") {
                    put("type", JsonPrimitive("array"))
                    put("description", JsonPrimitive("Array with chart nodes descriptors"))
                    putJsonObject("items") {
                        put("type", JsonPrimitive("object"))
                        // As with prompt nodes, chart node items declare no required list.
                        putJsonObject("properties") {
                            putJsonObject("id") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("Node unique id"))
                            }
                            putJsonObject("name") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("Node name"))
                            }
                            // A chart node takes exactly one input id, unlike prompt nodes, which
                            // may list several.
                            putJsonObject("inputId") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("Input node"))
                            }
                            // A single column-name string, not an array.
                            putJsonObject("categories") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("Column name to be used as one of the axes when charting"))
                            }
                            // Each element pairs one aggregation function with one column name, so
                            // charting several measures takes several elements.
                            putJsonObject("aggregationExpressions") {
                                put("type", JsonPrimitive("array"))
                                put("description", JsonPrimitive("Array with aggregation function calls on columns to be charted"))
                                putJsonObject("items") {
                                    put("type", JsonPrimitive("object"))
                                    putJsonObject("properties") {
                                        putJsonObject("aggregation") {
                                            put("type", JsonPrimitive("string"))
                                            put("description", JsonPrimitive("Aggregation function"))
                                            putJsonArray("enum") {
                                                // Allowed values come from
                                                // AggregationKind.jsonEntries, so this enum follows
                                                // whatever that member yields.
                                                addAll(AggregationKind.jsonEntries)
                                            }
                                        }
                                        putJsonObject("column") {
                                            put("type", JsonPrimitive("string"))
                                            put("description", JsonPrimitive("Aggregated column"))
                                        }
                                    }
                                }
                            }
                            putJsonObject("chartType") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("What kind of chart is this"))
                                putJsonArray("enum") {
                                    // Uses each ChartType constant's declared name, so renaming a
                                    // constant changes the values the schema accepts.
                                    ChartType.entries.forEach { add(JsonPrimitive(it.name)) }
                                }
                            }
                        }
                    }
                }
            }
            // Both arrays are required, but no minItems is set, so an empty array still satisfies
            // the schema.
            putJsonArray("required") {
                add(JsonPrimitive("generatedPromptNodes"))
                add(JsonPrimitive("generatedChartNodes"))
            }
        }

        // Named with NODES_GENERATION_NAME, so the tool name and the constant stay identical.
        AIRequestTool(
            name = NODES_GENERATION_NAME,
            description = "Create nodes",
            parameters = parameters,
        )
    }
}
