package cz.jalmevel.sort_hub.presentation

import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.domain.DataError

/**
 * One user-facing message per error constant.
 */
fun DataError.toUiText(): UiText = UiText.StringResource(
    when (this) {
        DataError.Network.BAD_REQUEST -> R.string.error_bad_request
        DataError.Network.REQUEST_TIMEOUT -> R.string.error_request_timeout
        DataError.Network.UNAUTHORIZED -> R.string.error_unauthorized
        DataError.Network.FORBIDDEN -> R.string.error_forbidden
        DataError.Network.NOT_FOUND -> R.string.error_not_found
        DataError.Network.METHOD_NOT_ALLOWED -> R.string.error_method_not_allowed
        DataError.Network.CONFLICT -> R.string.error_conflict
        DataError.Network.TOO_MANY_REQUESTS -> R.string.error_too_many_requests
        DataError.Network.NO_INTERNET -> R.string.error_no_internet
        DataError.Network.PAYLOAD_TOO_LARGE -> R.string.error_payload_too_large
        DataError.Network.SERVER_ERROR -> R.string.error_server
        DataError.Network.SERVICE_UNAVAILABLE -> R.string.error_service_unavailable
        DataError.Network.SERIALIZATION -> R.string.error_serialization
        DataError.Network.UNKNOWN -> R.string.error_unknown
        DataError.Local.DISK_FULL -> R.string.error_disk_full
        DataError.Local.HASH_MISMATCH -> R.string.error_hash_mismatch
        DataError.Local.NOT_FOUND -> R.string.error_file_not_found
        DataError.Local.UNKNOWN -> R.string.error_local_unknown
    },
)
