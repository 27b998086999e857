/*
 * Success or Failure; with Nothing and out variance, either one fits any Result<T, E>.
 */
package io.evbenor.core

sealed class Result<out T, out E> {
    data class Success<out T>(val value: T) : Result<T, Nothing>()
    data class Failure<out E>(val value: E) : Result<Nothing, E>()
}
