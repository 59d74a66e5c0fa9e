package app.network

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import java.net.HttpURLConnection

/**
 * A coroutine that runs a connection request.
 *
 * Starts the request and response-header jobs, waits for the runner's result and
 * cancels both jobs once the result is available or an error occurred.
 *
 * @property runner The task runner.
 * @property connection The HTTP URL connection.
 */
class ConnectionCoroutine(private val runner: TaskRunner, private val connection: HttpURLConnection) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(coroutineScope: CoroutineScope): Any? {
        val scope = runner.scope

        // Null until launched, so the finally block only cancels jobs that were started.
        var requestCoroutine: Job? = null
        var responseHeaderCoroutine: Job? = null

        try {
            requestCoroutine = coroutineScope.launch {
                runner.sendRequest(connection)
            }
            responseHeaderCoroutine = coroutineScope.launch {
                runner.readResponseHeaders()
            }

            return runner.result.await()
        } catch (e: Exception) {
            Log.i("TaskRunner", "Exception for taskId ${scope.task.taskId}: $e")
            runner.lastEvent = TaskEvent(
                EventType.general, "Exception for taskId ${scope.task.taskId}: $e",
                2
            )
            return ResultState.failed
        } finally {
            // Runs on success and on failure, and waits for both jobs to finish, so no request
            // work outlives this call.
            requestCoroutine?.cancelAndJoin()
            responseHeaderCoroutine?.cancelAndJoin()
        }
    }
}
