package app.network

/** The kinds of event that a task reports. */
enum class EventType { general }

/** How a task ended. */
enum class ResultState { complete, failed }

/** Something that happened to a task, for its listeners. */
data class TaskEvent(val type: EventType, val message: String, val code: Int)
