/*
 * Splits one HTTP request into two jobs linked by the private sent deferred: sendRequest has to
 * connect, and readResponseHeaders suspends until it has. A failure in either step completes
 * result exceptionally, and a status that is read completes it as complete or failed.
 */
package app.network

import kotlinx.coroutines.CompletableDeferred
import java.net.HttpURLConnection

/** A download task, named by its id. */
class Task(val taskId: String)

/** What the runner's jobs share: the task that they work for. */
class TaskScope(val task: Task)

/**
 * Runs the HTTP request of one task: [sendRequest] sends it, [readResponseHeaders] waits for the
 * response's status and headers, and [result] completes with the task's result, or
 * exceptionally when the request fails.
 */
class TaskRunner(val scope: TaskScope) {
    val result = CompletableDeferred<ResultState>()
    var lastEvent: TaskEvent? = null
    /**
     * Completed only after connect succeeds; when connect throws, a readResponseHeaders already
     * waiting stays suspended until its coroutine is cancelled.
     */
    private val sent = CompletableDeferred<HttpURLConnection>()

    /** The request job: sends the request on the connection. */
    fun sendRequest(connection: HttpURLConnection) {
        try {
            connection.connect()
            sent.complete(connection)
        } catch (e: Exception) {
            // A deferred keeps its first completion, so this has no effect if result is already
            // done.
            result.completeExceptionally(e)
        }
    }

    /** The response-header job: waits for the status and headers, then completes [result]. */
    suspend fun readResponseHeaders() {
        val connection = sent.await()
        try {
            // Reading the status reads the status line and the headers that follow it.
            val status = connection.responseCode
            // Only 200 to 299 counts as success: 204 gives complete, while a 404 (as in the tests)
            // or a 500 gives failed.
            result.complete(if (status in 200..299) ResultState.complete else ResultState.failed)
        } catch (e: Exception) {
            result.completeExceptionally(e)
        }
    }
}
