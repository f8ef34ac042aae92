/*
 * Tests the HTTP wrappers get, post, patch and delete, plus safeCall and responseToResult. The
 * first case records each request's method, full URL and body to show how paths and query maps
 * resolve against BASE_URL. The second runs every transport exception through each wrapper and
 * through a bare safeCall. The third feeds each status and two bad bodies to responseToResult.
 */
package cz.jalmevel.sort_hub.data.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.BuildConfig
import cz.jalmevel.sort_hub.domain.DataError
import cz.jalmevel.sort_hub.domain.Result
import cz.jalmevel.sort_hub.scanBody
import cz.jalmevel.sort_hub.scanHttp
import cz.jalmevel.sort_hub.scanJson
import cz.jalmevel.sort_hub.scanStatusErrors
import cz.jalmevel.sort_hub.scanTransportErrors
import io.ktor.client.engine.mock.respondError
import io.ktor.client.request.request
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin

@RunWith(AndroidJUnit4::class)
class SafeCallTest {
    @Serializable
    data class Echo(val v: String)

    private val host = BuildConfig.BASE_URL

    @After
    fun tearDown() = stopKoin()

    @Test
    fun wrappersSendToApiHostAndDecode() = runBlocking {
        val seen = mutableListOf<String>()
        // Each request is logged as "method url body". The reply is 201 Created, which must still
        // count as success.
        val client = scanHttp { seen += "${it.method.value} ${it.url} ${it.scanBody}"; scanJson("""{"v":"ok"}""", HttpStatusCode.Created) }
        // "a", "/b" and an absolute "$host/c" all resolve to the API host. Query maps become query
        // strings, and GET and DELETE send no text body, so null is logged.
        assertEquals(Result.Success(Echo("ok")), client.get<Echo>("a", mapOf("q" to 1)))
        assertEquals(Result.Success(Echo("ok")), client.post<Echo, Echo>("/b", Echo("x")))
        client.patch<Echo, Echo>("$host/c", Echo("y"))
        client.delete<Echo>("d", mapOf("q" to 2))
        assertEquals(
            listOf("GET $host/a?q=1 null", "POST $host/b {\"v\":\"x\"}", "PATCH $host/c {\"v\":\"y\"}", "DELETE $host/d?q=2 null"),
            seen,
        )
    }

    @Test
    fun wrappersMapTransportExceptions() = runBlocking {
        scanTransportErrors.forEach { (exception, error) ->
            val client = scanHttp { throw exception }
            listOf<suspend () -> Result<Echo, DataError.Network>>(
                { client.get("a") }, { client.post("a", Echo("x")) }, { client.patch("a", Echo("x")) },
                { client.delete("a") }, { safeCall { client.request(host) } },
            ).forEach { assertEquals("$exception", Result.Error(error), it()) }
        }
    }

    @Test
    fun responseToResultMapsStatusAndDecodeFailures() = runBlocking {
        scanStatusErrors.forEach { (status, error) ->
            val response = scanHttp { respondError(HttpStatusCode.fromValue(status)) }.request(host)
            assertEquals("$status", Result.Error(error), responseToResult<Echo>(response))
        }
        // "{oops" is malformed, and "{}" lacks the required v; both must give SERIALIZATION.
        listOf("{oops", "{}").forEach {
            val response = scanHttp { _ -> scanJson(it) }.request(host)
            assertEquals(it, Result.Error(DataError.Network.SERIALIZATION), responseToResult<Echo>(response))
        }
    }
}
