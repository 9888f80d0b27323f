package ai.garrovio.tools.coroutines

import io.github.oshai.kotlinlogging.KLogger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs action on each value; an exception it throws is logged and the flow goes on.
 */
fun <T> Flow<T>.onEachWithTryCatch(
    logger: KLogger,
    errorMessage: (Throwable) -> String,
    action: suspend (T) -> Unit,
): Flow<T> = onEach {
    try {
        action(it)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // onEach still emits the value downstream after a logged failure.
        logger.error(e) { errorMessage(e) }
    }
}

/**
 * Collects the flow in scope; an exception that ends the collection is logged, not thrown.
 */
fun <T> Flow<T>.launchInWithLogException(
    scope: CoroutineScope,
    logger: KLogger,
    name: String,
    errorMessage: (Throwable) -> String,
): Job = scope.launch(CoroutineName(name)) {
    try {
        collect()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The job then completes normally, so the failure does not cancel the parent scope.
        logger.error(e) { errorMessage(e) }
    }
}
