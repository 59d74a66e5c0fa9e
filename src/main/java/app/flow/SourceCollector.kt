package app.flow

import app.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Invoking suspends until the source flow completes; its exceptions reach the caller.
 */
class SourceCollector(
    private val source: Flow<*>,
    private val request: Request,
){
    // Collects the source flow into a collector bound to the request.
    suspend operator fun invoke(scope: CoroutineScope){ source.collect(RequestCollector(0, request)) }
}
