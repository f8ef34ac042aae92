package cz.jalmevel.sort_hub.domain

typealias EmptyResult<E> = Result<Unit, E>

sealed interface Result<out D, out E : Error> {
    data class Success<out D>(val data: D) : Result<D, Nothing>
    // Fully qualified because the nested Error shadows the top-level Error interface.
    data class Error<out E : cz.jalmevel.sort_hub.domain.Error>(val error: E) : Result<Nothing, E>
}
