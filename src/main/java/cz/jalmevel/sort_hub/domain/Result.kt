/*
 * A success-or-error result type with helpers that chain over it. map transforms only success
 * data. onSuccess and onFailure run a side effect and return the same result. asEmptyResult
 * discards the data.
 */
package cz.jalmevel.sort_hub.domain

typealias EmptyResult<E> = Result<Unit, E>

sealed interface Result<out D, out E : Error> {
    data class Success<out D>(val data: D) : Result<D, Nothing>
    // The bound is fully qualified because this nested class's own name shadows the domain Error
    // interface.
    data class Error<out E : cz.jalmevel.sort_hub.domain.Error>(val error: E) : Result<Nothing, E>
}

inline fun <T, E : Error, R> Result<T, E>.map(map: (T) -> R): Result<R, E> {
    return when (this) {
        is Result.Error -> Result.Error(error)
        is Result.Success -> Result.Success(map(data))
    }
}

inline fun <T, E : Error> Result<T, E>.onSuccess(action: (T) -> Unit): Result<T, E> {
    return when (this) {
        is Result.Error -> this
        is Result.Success -> {
            action(data)
            this
        }
    }
}

inline fun <T, E : Error> Result<T, E>.onFailure(action: (E) -> Unit): Result<T, E> {
    return when (this) {
        is Result.Error -> {
            action(error)
            this
        }
        is Result.Success -> this
    }
}

fun <T, E : Error> Result<T, E>.asEmptyResult(): EmptyResult<E> {
    return map {}
}
