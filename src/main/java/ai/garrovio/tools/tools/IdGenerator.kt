/*
 * Produces random UUID strings as ids through one shared object.
 */
package ai.garrovio.tools.tools

import java.util.UUID

object IdGenerator {
    fun generateId(): String = UUID.randomUUID().toString()
}

val idGenerator: IdGenerator = IdGenerator
