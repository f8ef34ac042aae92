/*
 * Talks to the waste-collection backend over Ktor for a mobile terminal: it verifies a QR code,
 * fetches one waste submission and patches one waste submission. Every call follows the same path.
 * It sends the request, turns any thrown exception into a DataError.Network, and maps the HTTP
 * status. Only for 2xx does it decode an ApiEnvelope and map its DTO into a domain model. The
 * shared HttpClient is the only state, and the methods need no particular calling order.
 */
package cz.jalmevel.sort_hub.data

import cz.jalmevel.sort_hub.data.dto.ApiEnvelope
import cz.jalmevel.sort_hub.data.dto.SubmissionResponseDto
import cz.jalmevel.sort_hub.data.dto.VerifyQrCodeRequestDto
import cz.jalmevel.sort_hub.data.dto.VerifyQrCodeResponseDto
import cz.jalmevel.sort_hub.data.dto.toQrVerification
import cz.jalmevel.sort_hub.data.dto.toRequest
import cz.jalmevel.sort_hub.data.dto.toWasteSubmission
import cz.jalmevel.sort_hub.data.network.constructRoute
import cz.jalmevel.sort_hub.data.network.logDecodeFailure
import cz.jalmevel.sort_hub.data.network.logNetworkFailure
import cz.jalmevel.sort_hub.domain.DataError
import cz.jalmevel.sort_hub.domain.Result
import cz.jalmevel.sort_hub.domain.WasteRemoteDataSource
import cz.jalmevel.sort_hub.model.QrVerification
import cz.jalmevel.sort_hub.model.TerminalUser
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteSubmissionDraft
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.ContentConvertException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException

/**
 * Failures reach callers as Result.Error and are not thrown; the one exception that escapes these
 * methods is coroutine cancellation, which is rethrown.
 */
class KtorWasteDataSource(private val httpClient: HttpClient) : WasteRemoteDataSource {

    /**
     * Posts the QR code and optional licence plate to the verify endpoint, then turns the reply
     * into a QrVerification or a DataError.Network.
     */
    override suspend fun verifyQrCode(
        qrCode: String,
        licensePlate: String?
    ): Result<QrVerification, DataError.Network> {
        // A null licensePlate is put into the DTO unchanged.
        val request = VerifyQrCodeRequestDto(qrcode = qrCode, licensePlate = licensePlate)
        // Each failure during sending is turned into an error value and logged with the "request"
        // label, which keeps it apart from decode failures logged as "response". Cancellation is
        // rethrown so the calling coroutine still stops instead of receiving an error.
        val response = try {
            // The JSON content type lets the client's content conversion serialize the DTO; if
            // that fails, the SerializationException or ContentConvertException branch below
            // reports SERIALIZATION.
            httpClient.post(constructRoute("$SUBMISSIONS/verify_qr_code")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        } catch (exception: Exception) {
            // Timeouts are IOExceptions as well, so they are matched before the generic IOException branch.
            return when (exception) {
                is UnresolvedAddressException, is UnknownHostException ->
                    Result.Error(DataError.Network.NO_INTERNET).also {
                        logNetworkFailure("request", DataError.Network.NO_INTERNET, exception)
                    }
                is HttpRequestTimeoutException,
                is ConnectTimeoutException,
                is SocketTimeoutException ->
                    Result.Error(DataError.Network.REQUEST_TIMEOUT).also {
                        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, exception)
                    }
                is SerializationException, is ContentConvertException ->
                    Result.Error(DataError.Network.SERIALIZATION).also {
                        logDecodeFailure("request", DataError.Network.SERIALIZATION, exception)
                    }
                is IOException ->
                    Result.Error(DataError.Network.NO_INTERNET).also {
                        // Any other IOException is also reported as NO_INTERNET, the same as an
                        // unresolved host.
                        logNetworkFailure("request", DataError.Network.NO_INTERNET, exception)
                    }
                is CancellationException -> throw exception
                else -> Result.Error(DataError.Network.UNKNOWN).also {
                    logNetworkFailure("request", DataError.Network.UNKNOWN, exception)
                }
            }
        }
        // Branches are checked in order, so the exact codes win over the ranges. For example, 204
        // decodes a body, 503 gives SERVICE_UNAVAILABLE, 502 falls into SERVER_ERROR, and 302 or
        // 418 end as UNKNOWN.
        return when (response.status.value) {
            in 200..299 -> {
                val envelope = try {
                    // The body is decoded only for 2xx, so an error response body is never read. A
                    // decode error returns early from the whole method.
                    response.body<ApiEnvelope<VerifyQrCodeResponseDto>>()
                } catch (exception: Exception) {
                    return when (exception) {
                        is SerializationException, is ContentConvertException ->
                            Result.Error(DataError.Network.SERIALIZATION).also {
                                logDecodeFailure("response", DataError.Network.SERIALIZATION, exception)
                            }
                        is CancellationException -> throw exception
                        else -> Result.Error(DataError.Network.UNKNOWN).also {
                            logNetworkFailure("response", DataError.Network.UNKNOWN, exception)
                        }
                    }
                }
                // If the DTO maps to null, the method returns SERIALIZATION without a log entry,
                // unlike the decode failures above.
                val verification = envelope.body.toQrVerification()
                    ?: return Result.Error(DataError.Network.SERIALIZATION)
                Result.Success(verification)
            }
            // Each listed 4xx code has its own error. Any 4xx not listed reaches the final else
            // branch and becomes UNKNOWN.
            400 -> Result.Error(DataError.Network.BAD_REQUEST)
            401 -> Result.Error(DataError.Network.UNAUTHORIZED)
            403 -> Result.Error(DataError.Network.FORBIDDEN)
            404 -> Result.Error(DataError.Network.NOT_FOUND)
            405 -> Result.Error(DataError.Network.METHOD_NOT_ALLOWED)
            408 -> Result.Error(DataError.Network.REQUEST_TIMEOUT)
            409 -> Result.Error(DataError.Network.CONFLICT)
            413 -> Result.Error(DataError.Network.PAYLOAD_TOO_LARGE)
            429 -> Result.Error(DataError.Network.TOO_MANY_REQUESTS)
            // This must stay above the 500..599 range, or 503 would be reported as SERVER_ERROR.
            503 -> Result.Error(DataError.Network.SERVICE_UNAVAILABLE)
            in 500..599 -> Result.Error(DataError.Network.SERVER_ERROR)
            else -> Result.Error(DataError.Network.UNKNOWN)
        }
    }

    /**
     * Fetches one submission by id. knownUser is handed to the DTO mapping as fallbackUser and may
     * be null.
     */
    override suspend fun getSubmission(
        id: String, knownUser: TerminalUser?
    ): Result<WasteSubmission, DataError.Network> {
        val response = try {
            // The id is put into the path as given. A GET sends no body, but the catch below is
            // the same full mapping used by the other calls.
            httpClient.get(constructRoute("$SUBMISSIONS/$id"))
        } catch (exception: Exception) {
            return when (exception) {
                is UnresolvedAddressException, is UnknownHostException ->
                    Result.Error(DataError.Network.NO_INTERNET).also {
                        logNetworkFailure("request", DataError.Network.NO_INTERNET, exception)
                    }
                is HttpRequestTimeoutException,
                is ConnectTimeoutException,
                is SocketTimeoutException ->
                    Result.Error(DataError.Network.REQUEST_TIMEOUT).also {
                        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, exception)
                    }
                is SerializationException, is ContentConvertException ->
                    Result.Error(DataError.Network.SERIALIZATION).also {
                        logDecodeFailure("request", DataError.Network.SERIALIZATION, exception)
                    }
                is IOException ->
                    Result.Error(DataError.Network.NO_INTERNET).also {
                        logNetworkFailure("request", DataError.Network.NO_INTERNET, exception)
                    }
                is CancellationException -> throw exception
                else -> Result.Error(DataError.Network.UNKNOWN).also {
                    logNetworkFailure("request", DataError.Network.UNKNOWN, exception)
                }
            }
        }
        return when (response.status.value) {
            in 200..299 -> {
                val envelope = try {
                    // The envelope type matches the one updateSubmission decodes, so both can
                    // share the toSubmission helper.
                    response.body<ApiEnvelope<SubmissionResponseDto>>()
                } catch (exception: Exception) {
                    return when (exception) {
                        is SerializationException, is ContentConvertException ->
                            Result.Error(DataError.Network.SERIALIZATION).also {
                                logDecodeFailure("response", DataError.Network.SERIALIZATION, exception)
                            }
                        is CancellationException -> throw exception
                        else -> Result.Error(DataError.Network.UNKNOWN).also {
                            logNetworkFailure("response", DataError.Network.UNKNOWN, exception)
                        }
                    }
                }
                // The helper returns Success, or SERIALIZATION if the DTO cannot become a
                // WasteSubmission.
                envelope.toSubmission(knownUser)
            }
            400 -> Result.Error(DataError.Network.BAD_REQUEST)
            401 -> Result.Error(DataError.Network.UNAUTHORIZED)
            403 -> Result.Error(DataError.Network.FORBIDDEN)
            404 -> Result.Error(DataError.Network.NOT_FOUND)
            405 -> Result.Error(DataError.Network.METHOD_NOT_ALLOWED)
            408 -> Result.Error(DataError.Network.REQUEST_TIMEOUT)
            409 -> Result.Error(DataError.Network.CONFLICT)
            413 -> Result.Error(DataError.Network.PAYLOAD_TOO_LARGE)
            429 -> Result.Error(DataError.Network.TOO_MANY_REQUESTS)
            503 -> Result.Error(DataError.Network.SERVICE_UNAVAILABLE)
            in 500..599 -> Result.Error(DataError.Network.SERVER_ERROR)
            else -> Result.Error(DataError.Network.UNKNOWN)
        }
    }

    /**
     * Sends the draft as a JSON PATCH to the submission path and returns the submission as the
     * server reports it after the update.
     */
    override suspend fun updateSubmission(
        id: String, draft: WasteSubmissionDraft, knownUser: TerminalUser?
    ): Result<WasteSubmission, DataError.Network> {
        // The draft is converted before the try block. Anything this conversion throws therefore
        // reaches the caller and is not turned into a Result.Error.
        val request = draft.toRequest()
        val response = try {
            httpClient.patch(constructRoute("$SUBMISSIONS/$id")) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        } catch (exception: Exception) {
            return when (exception) {
                is UnresolvedAddressException, is UnknownHostException ->
                    Result.Error(DataError.Network.NO_INTERNET).also {
                        logNetworkFailure("request", DataError.Network.NO_INTERNET, exception)
                    }
                is HttpRequestTimeoutException,
                is ConnectTimeoutException,
                is SocketTimeoutException ->
                    Result.Error(DataError.Network.REQUEST_TIMEOUT).also {
                        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, exception)
                    }
                is SerializationException, is ContentConvertException ->
                    Result.Error(DataError.Network.SERIALIZATION).also {
                        logDecodeFailure("request", DataError.Network.SERIALIZATION, exception)
                    }
                is IOException ->
                    Result.Error(DataError.Network.NO_INTERNET).also {
                        logNetworkFailure("request", DataError.Network.NO_INTERNET, exception)
                    }
                is CancellationException -> throw exception
                else -> Result.Error(DataError.Network.UNKNOWN).also {
                    logNetworkFailure("request", DataError.Network.UNKNOWN, exception)
                }
            }
        }
        return when (response.status.value) {
            in 200..299 -> {
                val envelope = try {
                    // The reply is decoded into the same envelope type as in getSubmission.
                    response.body<ApiEnvelope<SubmissionResponseDto>>()
                } catch (exception: Exception) {
                    return when (exception) {
                        is SerializationException, is ContentConvertException ->
                            Result.Error(DataError.Network.SERIALIZATION).also {
                                logDecodeFailure("response", DataError.Network.SERIALIZATION, exception)
                            }
                        is CancellationException -> throw exception
                        else -> Result.Error(DataError.Network.UNKNOWN).also {
                            logNetworkFailure("response", DataError.Network.UNKNOWN, exception)
                        }
                    }
                }
                // knownUser is passed on, so mapping the updated submission can use it as
                // fallbackUser exactly as getSubmission does.
                envelope.toSubmission(knownUser)
            }
            400 -> Result.Error(DataError.Network.BAD_REQUEST)
            401 -> Result.Error(DataError.Network.UNAUTHORIZED)
            403 -> Result.Error(DataError.Network.FORBIDDEN)
            404 -> Result.Error(DataError.Network.NOT_FOUND)
            405 -> Result.Error(DataError.Network.METHOD_NOT_ALLOWED)
            408 -> Result.Error(DataError.Network.REQUEST_TIMEOUT)
            409 -> Result.Error(DataError.Network.CONFLICT)
            413 -> Result.Error(DataError.Network.PAYLOAD_TOO_LARGE)
            429 -> Result.Error(DataError.Network.TOO_MANY_REQUESTS)
            503 -> Result.Error(DataError.Network.SERVICE_UNAVAILABLE)
            in 500..599 -> Result.Error(DataError.Network.SERVER_ERROR)
            else -> Result.Error(DataError.Network.UNKNOWN)
        }
    }

    /**
     * Used by getSubmission and updateSubmission. It maps the envelope's nested wasteSubmission
     * with knownUser as the fallback user. A null result from that mapping becomes SERIALIZATION,
     * so the response is treated as unusable even though it was valid JSON.
     */
    private fun ApiEnvelope<SubmissionResponseDto>.toSubmission(
        knownUser: TerminalUser?
    ): Result<WasteSubmission, DataError.Network> =
        body.wasteSubmission.toWasteSubmission(
            fallbackUser = knownUser
        )?.let { Result.Success(it) }
            ?: Result.Error(DataError.Network.SERIALIZATION)

    private companion object {
        // Base path for submissions. verifyQrCode appends "/verify_qr_code", and the two
        // submission calls append "/$id". Each result is passed through constructRoute before use.
        const val SUBMISSIONS = "/api/waste_collection/mobile_terminals/waste_submissions"
    }
}
