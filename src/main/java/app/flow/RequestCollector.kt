/*
 * Each emitted value, null included, is appended to the request's list; emit ignores kind.
 */
package app.flow

import app.Request
import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each value of a flow to the request.
 */
class RequestCollector(
    val kind: Int,
    private val request: Request,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        request.values.add(value)
    }
}
