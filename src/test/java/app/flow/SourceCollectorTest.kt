/*
 * Checks that invoking SourceCollector with a coroutine scope collects a flow into a Request.
 * Values, null included, must land in emission order. An exception thrown by the flow must
 * propagate out of runBlocking while the values emitted before it stay in the request.
 */
package app.flow

import app.Request
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SourceCollectorTest {
    @Test
    fun theFlowsValuesStayWithTheRequestInOrder() {
        val request = Request()
        runBlocking { SourceCollector(flowOf("a", 2, null), request)(this) }
        assertEquals(listOf("a", 2, null), request.values)
    }

    @Test
    fun aFailingFlowPassesItsExceptionOnAndKeepsWhatCameBefore() {
        val request = Request()
        val source = flow {
            emit(1)
            emit(2)
            throw IllegalStateException("source broke")
        }
        val thrown = assertThrows(IllegalStateException::class.java) {
            runBlocking { SourceCollector(source, request)(this) }
        }
        assertEquals("source broke", thrown.message)
        // The failure must not clear what was already added.
        assertEquals(listOf(1, 2), request.values)
    }
}
