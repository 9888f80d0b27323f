package ai.garrovio.tools.multithread

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs transform for every item at once; the results come back in the items' order.
 */
suspend fun <T, R> Iterable<T>.mapParallel(transform: suspend (T) -> R): List<R> = coroutineScope {
    // Every transform starts before any await. If one fails, coroutineScope cancels the rest and
    // rethrows.
    map { async { transform(it) } }.awaitAll()
}
