/*
 * Package-wide alias for kotlinx.serialization's default Json instance.
 */
package ai.garrovio.gpt

import kotlinx.serialization.json.Json

val json: Json = Json
