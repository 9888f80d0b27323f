/*
 * Field types, with the lowercase names written into JSON for the model.
 */
package ai.garrovio.types.graph.expression

enum class FieldType(val humanName: String) {
    STRING("string"),
    INTEGER("integer"),
    FLOAT("float"),
    BOOLEAN("boolean"),
    DATE("date"),
    TIME("time"),
    TIMESTAMP("timestamp"),
}
