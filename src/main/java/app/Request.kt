/*
 * Its only state is one mutable list, which collectors append to and tests read back.
 */
package app

/**
 * The request that a flow's values are collected for; it keeps the values that it receives.
 */
class Request {
    val values: MutableList<Any?> = mutableListOf()
}
