/*
 * Runs the three KtorWasteDataSource calls (verifying a QR code, reading a submission and updating
 * one) through scanHttp clients with scripted replies. calls() wraps all three so that each shared
 * status and exception entry is checked against each call. The cases cover the verify request's
 * URL and JSON body, error mapping, propagation of cancellation, and replies that cannot be
 * decoded or lack a user. An update whose reply has no user succeeds only when a user is passed
 * in.
 */
package cz.jalmevel.sort_hub.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.BuildConfig
import cz.jalmevel.sort_hub.SCAN_ALLOWED
import cz.jalmevel.sort_hub.domain.DataError.Network.SERIALIZATION
import cz.jalmevel.sort_hub.domain.Result
import cz.jalmevel.sort_hub.model.QrVerification
import cz.jalmevel.sort_hub.model.TerminalUser
import cz.jalmevel.sort_hub.model.WasteSubmissionDraft
import cz.jalmevel.sort_hub.scanBody
import cz.jalmevel.sort_hub.scanHttp
import cz.jalmevel.sort_hub.scanJson
import cz.jalmevel.sort_hub.scanStatusErrors
import cz.jalmevel.sort_hub.scanTransportErrors
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respondError
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin

@RunWith(AndroidJUnit4::class)
class KtorWasteDataSourceTest {
    /**
     * A draft with every field null and no items, which is still enough to send an update.
     */
    private val draft = WasteSubmissionDraft(null, null, null, null, null, null, emptyList())

    private fun source(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) =
        KtorWasteDataSource(scanHttp(handler))

    /**
     * Typed as Result<*, *> so calls with different success types fit in one list.
     */
    private fun calls(source: KtorWasteDataSource) = listOf<suspend () -> Result<*, *>>(
        { source.verifyQrCode("A") }, { source.getSubmission("s1") }, { source.updateSubmission("s1", draft) },
    )

    /**
     * The runner starts the application and with it Koin, which must be stopped before the next
     * test starts it again.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun verifyPostsCodeToApiHostAndMapsReply() = runBlocking {
        var request: HttpRequestData? = null
        // The second argument is the licence plate; it must travel in the body next to the code.
        val result = source { request = it; scanJson(SCAN_ALLOWED) }.verifyQrCode("A1", "1AB")
        assertEquals(
            "${BuildConfig.BASE_URL}/api/waste_collection/mobile_terminals/waste_submissions/verify_qr_code",
            request!!.url.toString(),
        )
        // The exact string fixes both the key names and their order, qrcode before license_plate.
        assertEquals("""{"qrcode":"A1","license_plate":"1AB"}""", request!!.scanBody)
        assertEquals("Eva Malá", ((result as Result.Success).data as QrVerification.Allowed).user.name)
    }

    @Test
    fun statusesAndTransportExceptionsMapToErrors() = runBlocking {
        // Each status is answered to all three calls, and every call must yield the table's error.
        scanStatusErrors.forEach { (status, error) ->
            calls(source { respondError(HttpStatusCode.fromValue(status)) })
                .forEach { assertEquals("$status", Result.Error(error), it()) }
        }
        scanTransportErrors.forEach { (exception, error) ->
            calls(source { throw exception }).forEach { assertEquals("$exception", Result.Error(error), it()) }
        }
        // Cancellation must escape rather than become an error Result, otherwise coroutine
        // cancellation would be swallowed; fail() catches a call that returns normally.
        calls(source { throw CancellationException("stop") }).forEach {
            try {
                it()
                fail("cancellation swallowed")
            } catch (_: CancellationException) {
            }
        }
    }

    @Test
    fun undecodableOrIncompleteRepliesAreSerializationErrors() = runBlocking {
        // Malformed JSON becomes SERIALIZATION for every call.
        calls(source { scanJson("{oops") }).forEach { assertEquals(Result.Error(SERIALIZATION), it()) }
        // Allowed with no user is an incomplete reply, so it is treated as a serialization error
        // rather than a success.
        val allowedWithoutUser = """{"body":{"verification":{"allowed":true}}}"""
        assertEquals(Result.Error(SERIALIZATION), source { scanJson(allowedWithoutUser) }.verifyQrCode("A"))
        // A submission without a user cannot be read on its own. An update succeeds when a known
        // user is supplied, and that user ends up on the result.
        val withoutUser = source { scanJson("""{"body":{"waste_submission":{"id":"s1"}}}""") }
        assertEquals(Result.Error(SERIALIZATION), withoutUser.getSubmission("s1"))
        val known = TerminalUser("k", "Known", null, null)
        assertEquals(known, (withoutUser.updateSubmission("s1", draft, known) as Result.Success).data.user)
    }
}
