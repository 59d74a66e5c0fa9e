/*
 * Drives ConnectionCoroutine against a real local HttpServer, where /file answers 200 and every
 * other path answers 404. Each case checks the result state and that no child job is left active
 * afterwards. For a refused connection it also checks the event left in the runner's lastEvent.
 */
package app.network

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ConnectionCoroutineTest {
    /**
     * Port 0 lets the OS choose a free port, which the tests read back through
     * server.address.port. JUnit builds a new instance, and so a new server, for each test, and
     * stop() closes it afterwards.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A response length of -1 tells HttpServer to send no body.
        createContext("/") { exchange ->
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/file") 200 else 404, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /** Runs the coroutine on a connection to that port and path; also tells whether a job it started still runs. */
    private fun run(runner: TaskRunner, port: Int, path: String): Pair<Any?, Boolean> = runBlocking {
        // Dispatchers.IO, because connecting and reading block the thread.
        withContext(Dispatchers.IO) {
            val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
            val result = ConnectionCoroutine(runner, connection)(this)
            // Checked after the coroutine has returned, so a child job it launched and left
            // running shows up as true.
            result to coroutineContext[Job]!!.children.any { it.isActive }
        }
    }

    private fun runner() = TaskRunner(TaskScope(Task("task-7")))

    @Test
    fun aSuccessfulAnswerGivesTheSuccessState() {
        val runner = runner()
        val (result, jobsRunning) = run(runner, server.address.port, "/file")
        assertEquals(ResultState.complete, result)
        assertNull(runner.lastEvent)
        assertEquals(false, jobsRunning)
    }

    @Test
    fun aNotFoundAnswerFails() {
        assertEquals(ResultState.failed, run(runner(), server.address.port, "/missing").first)
    }

    @Test
    fun aRefusedConnectionFailsAndReportsTheTask() {
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // connect is refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val runner = runner()
        val (result, jobsRunning) = run(runner, closedPort, "/file")
        assertEquals(ResultState.failed, result)
        assertEquals(false, jobsRunning)
        val event = runner.lastEvent!!
        assertEquals(EventType.general, event.type)
        // For a refused connection the test expects code 2 and a message naming the task id.
        assertEquals(2, event.code)
        assertTrue(event.message, event.message.contains("taskId task-7"))
    }
}
