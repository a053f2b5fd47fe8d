/*
 * Captures a block's value or thrown exception, so callers branch with fold instead of try/catch.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle.trylib

/**
 * The value of a block, or the exception it threw.
 */
sealed class Try<out T> {
    class Success<out T>(val value: T) : Try<T>()
    class Failure(val error: Throwable) : Try<Nothing>()

    fun <R> fold(ifFailure: (Throwable) -> R, ifSuccess: (T) -> R): R = when (this) {
        is Success -> ifSuccess(value)
        is Failure -> ifFailure(error)
    }

    companion object {
        operator fun <T> invoke(block: () -> T): Try<T> = try {
            Success(block())
        } catch (e: Exception) {
            // Only Exception is caught; an Error from the block still propagates.
            Failure(e)
        }
    }
}
