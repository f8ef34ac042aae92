/*
 * Shared fixtures for the scan API tests. scanHttp builds a MockEngine client with lenient JSON
 * decoding, and scanJson answers with a JSON content type. The two tables pair HTTP statuses and
 * thrown exceptions with the DataError.Network value the data layer must return. Several test
 * classes run every entry against every call they cover. The extension properties read a request's
 * text body and its qrcode field, so handlers can branch on the scanned code.
 */
package cz.jalmevel.sort_hub

import cz.jalmevel.sort_hub.domain.DataError.Network.*
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.TextContent
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Allowed verification for user u1 named "Eva Malá" with submission s1; UI tests wait for that
 * name to appear.
 */
const val SCAN_ALLOWED =
    """{"body":{"verification":{"allowed":true},"nia_user":{"id":"u1","name":"Eva Malá"},"waste_submission":{"id":"s1","associated_license_plate":"2AB 0002"}}}"""

/**
 * Edge entries pin the ranges: 599 still maps to SERVER_ERROR, while 304 and 418 fall through to
 * UNKNOWN.
 */
val scanStatusErrors = mapOf(
    400 to BAD_REQUEST, 401 to UNAUTHORIZED, 403 to FORBIDDEN, 404 to NOT_FOUND, 405 to METHOD_NOT_ALLOWED,
    408 to REQUEST_TIMEOUT, 409 to CONFLICT, 413 to PAYLOAD_TOO_LARGE, 429 to TOO_MANY_REQUESTS,
    503 to SERVICE_UNAVAILABLE, 500 to SERVER_ERROR, 599 to SERVER_ERROR, 304 to UNKNOWN, 418 to UNKNOWN,
)

/**
 * A plain IOException counts as NO_INTERNET, while an IllegalStateException maps to UNKNOWN.
 */
val scanTransportErrors = mapOf(
    UnknownHostException() to NO_INTERNET, UnresolvedAddressException() to NO_INTERNET,
    SocketTimeoutException() to REQUEST_TIMEOUT, ConnectTimeoutException("t") to REQUEST_TIMEOUT,
    HttpRequestTimeoutException("u", 1) to REQUEST_TIMEOUT, SerializationException() to SERIALIZATION,
    IOException() to NO_INTERNET, IllegalStateException() to UNKNOWN,
)

/**
 * ignoreUnknownKeys lets replies carry fields the DTOs do not declare.
 */
fun scanHttp(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) =
    HttpClient(MockEngine(handler)) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }

fun MockRequestHandleScope.scanJson(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
    respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

/**
 * Null when the body is not TextContent, as with GET and DELETE requests that send no body.
 */
val HttpRequestData.scanBody get() = (body as? TextContent)?.text
/**
 * The non-greedy group takes the first quoted qrcode value: {"qrcode":"A1","license_plate":"1AB"}
 * gives A1. The result is null when there is no body or no such field.
 */
val HttpRequestData.qrcode get() = Regex("\"qrcode\":\"(.*?)\"").find(scanBody.orEmpty())?.groupValues?.get(1)
