/*
 * Wraps Ktor HttpClient calls so callers get a Result holding either the decoded body or a
 * DataError.Network value, never a thrown exception. Each request helper builds the URL with
 * constructRoute and sends the request inside a try that maps exceptions to error codes. It then
 * hands the HttpResponse to responseToResult, which maps the status code and decodes 2xx bodies.
 * Every exception mapped to an error is written to the Android log under NETWORK_LOG_TAG before
 * the error is returned. Coroutine cancellation is rethrown, not converted, so cancelled callers
 * still stop.
 */
package cz.jalmevel.sort_hub.data.network

import android.util.Log

import cz.jalmevel.sort_hub.BuildConfig
import cz.jalmevel.sort_hub.domain.DataError
import cz.jalmevel.sort_hub.domain.Result

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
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
 * Shared Logcat tag for all three logging helpers, so request, response and local failures can be
 * filtered together.
 */
const val NETWORK_LOG_TAG = "SortHubNetwork"

/**
 * Writes one warning line in the form "stage -> error: exception class: message", with the stage
 * naming whether the request or the response step failed.
 */
fun logNetworkFailure(
    stage: String,
    mappedTo: DataError.Network,
    e: Throwable
) {
    // Logging only records the failure and throws nothing, so it never changes which error the
    // caller receives.
    Log.w(
        NETWORK_LOG_TAG,
        "$stage -> $mappedTo: ${e::class.java.name}: ${e.message}"
    )
}

/**
 * Same format as logNetworkFailure but takes a DataError.Local, so non-network failures are logged
 * under the same network tag.
 */
fun logLocalFailure(
    stage: String,
    mappedTo: DataError.Local,
    e: Throwable
) {
    Log.w(
        NETWORK_LOG_TAG,
        "$stage -> $mappedTo: ${e::class.java.name}: ${e.message}"
    )
}

/**
 * Unlike the other two helpers, this one leaves out e.message and logs only the exception class
 * name.
 */
fun logDecodeFailure(stage: String, mappedTo: DataError.Network, e: Throwable) {
    Log.w(
        NETWORK_LOG_TAG,
        "$stage -> $mappedTo: ${e::class.java.name}"
    )
}

/**
 * Sends a GET to the resolved route and returns Response decoded from a 2xx body. Response must be
 * reified so responseToResult can pass the target type to the client's body converter at runtime.
 */
suspend inline fun <reified Response : Any> HttpClient.get(
    route: String,
    queryParameters: Map<String, Any> = mapOf()
): Result<Response, DataError.Network> {
    val response = try {
        get {
            url(constructRoute(route))
            // Each map entry becomes one query parameter; the default empty map adds none.
            queryParameters.forEach { (key, value) ->
                parameter(
                    key = key,
                    value = value
                )
            }
        }
    } catch (e: UnresolvedAddressException) {
        // UnresolvedAddressException from java.nio is not an IOException, so it needs its own
        // branch to map to NO_INTERNET instead of falling through to UNKNOWN.
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: UnknownHostException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: HttpRequestTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: ConnectTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SocketTimeoutException) {
        // SocketTimeoutException and UnknownHostException both extend IOException, so their
        // branches must stay above the IOException catch; otherwise a socket timeout would be
        // reported as NO_INTERNET.
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SerializationException) {
        // No response body is read inside this try, so a serialization error here is tagged with
        // the "request" stage, not "response".
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: ContentConvertException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: IOException) {
        // Any IOException subtype not matched by an earlier branch is reported as NO_INTERNET.
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: Exception) {
        // Coroutine cancellation on the JVM uses this exception type, so it is rethrown to let the
        // caller's coroutine stop instead of returning UNKNOWN.
        if (e is CancellationException) throw e
        logNetworkFailure("request", DataError.Network.UNKNOWN, e)
        return Result.Error(DataError.Network.UNKNOWN)
    }
    // Reached only when the request itself completed; status mapping and body decoding happen
    // there.
    return responseToResult(response)
}

/**
 * Request and Response are both reified: the first lets setBody record the body's type for
 * serialization, and the second drives decoding in responseToResult.
 */
suspend inline fun <reified Request : Any, reified Response : Any> HttpClient.post(
    route: String,
    body: Request
): Result<Response, DataError.Network> {
    val response = try {
        post {
            url(constructRoute(route))
            // The JSON content type is set before setBody so the client's content negotiation
            // picks its JSON converter for the body.
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    } catch (e: UnresolvedAddressException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: UnknownHostException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: HttpRequestTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: ConnectTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SocketTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SerializationException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: ContentConvertException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: IOException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logNetworkFailure("request", DataError.Network.UNKNOWN, e)
        return Result.Error(DataError.Network.UNKNOWN)
    }
    return responseToResult(response)
}

/**
 * Same flow as post but with the PATCH method; body handling and error mapping are identical.
 */
suspend inline fun <reified Request : Any, reified Response : Any> HttpClient.patch(
    route: String,
    body: Request
): Result<Response, DataError.Network> {
    val response = try {
        patch {
            url(constructRoute(route))
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    } catch (e: UnresolvedAddressException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: UnknownHostException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: HttpRequestTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: ConnectTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SocketTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SerializationException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: ContentConvertException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: IOException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logNetworkFailure("request", DataError.Network.UNKNOWN, e)
        return Result.Error(DataError.Network.UNKNOWN)
    }
    return responseToResult(response)
}

/**
 * Mirrors get with the DELETE method, including query parameters; a 2xx response body is still
 * decoded into Response, so the chosen type must match what the server returns.
 */
suspend inline fun <reified Response : Any> HttpClient.delete(
    route: String,
    queryParameters: Map<String, Any> = mapOf()
): Result<Response, DataError.Network> {
    val response = try {
        delete {
            url(constructRoute(route))
            queryParameters.forEach { (key, value) ->
                parameter(
                    key = key,
                    value = value
                )
            }
        }
    } catch (e: UnresolvedAddressException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: UnknownHostException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: HttpRequestTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: ConnectTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SocketTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SerializationException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: ContentConvertException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: IOException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logNetworkFailure("request", DataError.Network.UNKNOWN, e)
        return Result.Error(DataError.Network.UNKNOWN)
    }
    return responseToResult(response)
}

@PublishedApi
internal suspend inline fun <reified T : Any> safeCall(
    execute: () -> HttpResponse
): Result<T, DataError.Network> {
    val response = try {
        // Because safeCall is inline, the execute lambda is inlined too and may call suspending
        // client methods even though its type is not suspend.
        execute()
    } catch (e: UnresolvedAddressException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: UnknownHostException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: HttpRequestTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: ConnectTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SocketTimeoutException) {
        logNetworkFailure("request", DataError.Network.REQUEST_TIMEOUT, e)
        return Result.Error(DataError.Network.REQUEST_TIMEOUT)
    } catch (e: SerializationException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: ContentConvertException) {
        logDecodeFailure("request", DataError.Network.SERIALIZATION, e)
        return Result.Error(DataError.Network.SERIALIZATION)
    } catch (e: IOException) {
        logNetworkFailure("request", DataError.Network.NO_INTERNET, e)
        return Result.Error(DataError.Network.NO_INTERNET)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        logNetworkFailure("request", DataError.Network.UNKNOWN, e)
        return Result.Error(DataError.Network.UNKNOWN)
    }

    // Shares the same status mapping as the method-specific helpers, so all paths report HTTP
    // errors identically.
    return responseToResult(response)
}

/**
 * T must be reified because body() needs the runtime type to pick a deserializer.
 */
@PublishedApi
internal suspend inline fun <reified T : Any> responseToResult(
    response: HttpResponse
): Result<T, DataError.Network> {

    // The first matching branch wins: 503 returns SERVICE_UNAVAILABLE before the 500..599 range
    // can match, 502 falls to SERVER_ERROR, and a 3xx such as 304 reaches UNKNOWN. Only 2xx bodies
    // are read; error responses are mapped from the status alone.
    return when (response.status.value) {

        in 200..299 -> {
            try {
                // A body that cannot be decoded as T raises a serialization or conversion
                // exception, which the branches below map to SERIALIZATION.
                val data: T = response.call.body()
                // This return exits responseToResult directly, while the catch branches supply the
                // value of the when expression instead.
                return Result.Success(data)
            } catch (e: SerializationException) {
                logDecodeFailure("response", DataError.Network.SERIALIZATION, e)
                Result.Error(DataError.Network.SERIALIZATION)
            } catch (e: ContentConvertException) {
                logDecodeFailure("response", DataError.Network.SERIALIZATION, e)
                Result.Error(DataError.Network.SERIALIZATION)
            } catch (e: Exception) {
                // As in the request stage, cancellation is rethrown, not reported.
                if (e is CancellationException) throw e
                logNetworkFailure("response", DataError.Network.UNKNOWN, e)
                Result.Error(DataError.Network.UNKNOWN)
            }
        }

        400 -> Result.Error(DataError.Network.BAD_REQUEST)
        401 -> Result.Error(DataError.Network.UNAUTHORIZED)
        403 -> Result.Error(DataError.Network.FORBIDDEN)
        404 -> Result.Error(DataError.Network.NOT_FOUND)
        405 -> Result.Error(DataError.Network.METHOD_NOT_ALLOWED)
        // A server-sent 408 shares REQUEST_TIMEOUT with client-side timeouts, so callers cannot
        // tell the two apart.
        408 -> Result.Error(DataError.Network.REQUEST_TIMEOUT)
        409 -> Result.Error(DataError.Network.CONFLICT)
        413 -> Result.Error(DataError.Network.PAYLOAD_TOO_LARGE)
        429 -> Result.Error(DataError.Network.TOO_MANY_REQUESTS)
        503 -> Result.Error(DataError.Network.SERVICE_UNAVAILABLE)
        in 500..599 -> Result.Error(DataError.Network.SERVER_ERROR)


        else -> Result.Error(DataError.Network.UNKNOWN)
    }
}

// Absolute routes on the API host are kept; relative ones are prefixed with it.
fun constructRoute(route: String): String {
    return when {
        // contains is used rather than startsWith, so any route holding BASE_URL anywhere is
        // returned unchanged.
        route.contains(BuildConfig.BASE_URL) -> route
        // With base B, "/items" and "items" both become B + "/items"; an empty route reaches the
        // else branch and becomes B + "/".
        route.startsWith("/") -> BuildConfig.BASE_URL + route
        else -> "${BuildConfig.BASE_URL}/$route"
    }
}
