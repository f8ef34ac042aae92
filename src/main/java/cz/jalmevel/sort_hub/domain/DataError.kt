/*
 * Failure reasons carried by Result, split into network errors and local errors. Both are enums,
 * so a when over them can match every case.
 */
package cz.jalmevel.sort_hub.domain

sealed interface DataError : Error {
    enum class Network : DataError {
        BAD_REQUEST,
        REQUEST_TIMEOUT,
        UNAUTHORIZED,
        FORBIDDEN,
        NOT_FOUND,
        METHOD_NOT_ALLOWED,
        CONFLICT,
        TOO_MANY_REQUESTS,
        NO_INTERNET,
        PAYLOAD_TOO_LARGE,
        SERVER_ERROR,
        SERVICE_UNAVAILABLE,
        SERIALIZATION,
        UNKNOWN,
    }

    enum class Local : DataError {
        DISK_FULL,
        HASH_MISMATCH,
        NOT_FOUND,
        UNKNOWN,
    }
}
