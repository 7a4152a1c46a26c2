package ru.ralvitor.shared.utility

/**
 * A log message that is built only when it is logged.
 */
fun interface LazyString {
    fun get(): String
}
