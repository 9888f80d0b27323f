/*
 * Holds the fixed texts and tool definitions used to ask the language model for one SQL query and
 * then for a renaming of it. The system context puts the tables JSON between the prefix and the
 * result fields prompt, then the result schema and the suffix. The SQL tests cut the tables back
 * out between those two texts. The execute_sql tool and the strict structured output share one
 * parameters object, and replace_names_in_sql defines the second request.
 */
package ai.garrovio.gpt.sql

import ai.garrovio.gpt.domain.AIRequestJsonSchema
import ai.garrovio.gpt.domain.AIRequestSchema
import ai.garrovio.gpt.domain.AIRequestTool
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Texts and tools of the SQL generation: the context is prefix + tables (JSON) + result fields
 * prompt + result schema + suffix.
 */
object GPTSQLConstantContexts {

    /**
     * The tests strip this exact text off the system message to reach the tables JSON, so it has
     * to stay a prefix ending right before the tables.
     */
    val sqlGenerationContextPrefix = """Your task is to write one SQL query in the PostgreSQL 14.9.0 dialect that does what the user asks.
Use only these input tables, given in JSON format: table alias, array of columns with their name, type and example values:
"""

    /**
     * Begins with a newline so it starts a new line after the tables JSON; the result schema
     * follows straight after the colon and space.
     */
    val sqlResultFieldsPrompt = """
The result of the query should have these fields: """

    val sqlGenerationContextSuffix = """
Return the SQL and the name and type of every field of its result.
Never give any verbal comments."""

    /**
     * The SQL tests tell a generation request from a replacement request by this name.
     */
    const val SQL_GENERATION_NAME = "execute_sql"

    /**
     * Parameters shaped as SQLGenerated: sql and resultFields of name and type.
     */
    private val sqlGenerationParameters: JsonObject = buildJsonObject {
        put("type", JsonPrimitive("object"))
        putJsonObject("properties") {
            putJsonObject("sql") {
                put("type", JsonPrimitive("string"))
                put("description", JsonPrimitive("SQL query"))
            }
            putJsonObject("resultFields") {
                put("type", JsonPrimitive("array"))
                put("description", JsonPrimitive("Fields of the query result"))
                putJsonObject("items") {
                    put("type", JsonPrimitive("object"))
                    putJsonObject("properties") {
                        putJsonObject("name") {
                            put("type", JsonPrimitive("string"))
                            put("description", JsonPrimitive("Field name"))
                        }
                        putJsonObject("type") {
                            put("type", JsonPrimitive("string"))
                            put("description", JsonPrimitive("Field type"))
                        }
                    }
                    putJsonArray("required") {
                        add(JsonPrimitive("name"))
                        add(JsonPrimitive("type"))
                    }
                    // Closes each result field to other keys; the same object also backs the
                    // strict structured output schema below.
                    put("additionalProperties", JsonPrimitive(false))
                }
            }
        }
        // Both top-level keys are required, so an answer without sql or without resultFields does
        // not fit the schema.
        putJsonArray("required") {
            add(JsonPrimitive("sql"))
            add(JsonPrimitive("resultFields"))
        }
        put("additionalProperties", JsonPrimitive(false))
    }

    val sqlGeneration = AIRequestTool(
        name = SQL_GENERATION_NAME,
        description = "Execute SQL query",
        parameters = sqlGenerationParameters,
    )

    /**
     * Name of the second tool, chosen in the request that swaps human table and column names for
     * system names.
     */
    const val NAME_REPLACEMENT_NAME = "replace_names_in_sql"

    /**
     * Parameters shaped as ProcessedSQL.
     */
    val nameReplacement = AIRequestTool(
        name = NAME_REPLACEMENT_NAME,
        description = "Replace names in SQL query",
        parameters = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {
                // The model returns the SQL it was given and the rewritten SQL; in the tests, a
                // reply whose two texts are equal is asked again.
                putJsonObject("sqlWithOriginalNames") {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive("SQL query before the replacement"))
                }
                putJsonObject("sqlWithReplacedNames") {
                    put("type", JsonPrimitive("string"))
                    put("description", JsonPrimitive("SQL query with names replaced"))
                }
            }
            putJsonArray("required") {
                add(JsonPrimitive("sqlWithOriginalNames"))
                add(JsonPrimitive("sqlWithReplacedNames"))
            }
        },
    )

    /**
     * Reuses sqlGenerationParameters as the schema, so the tool and the structured output describe
     * the same sql and resultFields shape.
     */
    val STRUCTURED_OUTPUT_GENERATE_SQL_SCHEMA = AIRequestSchema(
        name = "SQL_Generated",
        description = "SQL query and the fields of its result",
        schema = AIRequestJsonSchema(sqlGenerationParameters),
        strict = true,
    )
}
