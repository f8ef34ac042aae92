/*
 * Covers the scan screen: its top bar, the snackbars for bad input and failed verifications, and
 * the move to the summary after an allowed or a blocked result. The Koin override supplies a
 * scanHttp client whose handler records each requested qrcode in codes and picks a reply by that
 * code. gate holds back the ok reply until a test completes it, which keeps verification running
 * so that another scan can be sent in the meantime.
 */
package cz.jalmevel.sort_hub.presentation.scan

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.KoinOverrideRule
import cz.jalmevel.sort_hub.MainActivity
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.SCAN_ALLOWED
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.presentation.summary.TAG_BLOCKED_REASON
import cz.jalmevel.sort_hub.qrcode
import cz.jalmevel.sort_hub.scanHttp
import cz.jalmevel.sort_hub.scanJson
import cz.jalmevel.sort_hub.scanner.ScannerInput
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import java.net.UnknownHostException
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module

@RunWith(AndroidJUnit4::class)
class ScanScreenTest {
    /**
     * This is a CopyOnWriteArrayList because the mock handler appends to it while the test thread
     * reads its size and contents.
     */
    private val codes = CopyOnWriteArrayList<String?>()
    private val gate = CompletableDeferred<Unit>()

    @get:Rule(order = 0)
    val koin = KoinOverrideRule {
        module {
            single {
                scanHttp { req ->
                    codes += req.qrcode
                    // The reply depends on the code. ok waits for gate, then allows. blocked has
                    // no allowed flag but names a user. rejected is explicitly not allowed. down
                    // throws UnknownHostException. Any other code gets a 500.
                    when (req.qrcode) {
                        "ok" -> gate.await().let { scanJson(SCAN_ALLOWED) }
                        "blocked" -> scanJson("""{"body":{"verification":{"message":"Limit vyčerpán"},"nia_user":{"id":"u1","name":"Eva"}}}""")
                        "rejected" -> scanJson("""{"body":{"verification":{"allowed":false,"message":"Karta neplatná"}}}""")
                        "down" -> throw UnknownHostException()
                        else -> respondError(HttpStatusCode.InternalServerError)
                    }
                }
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun scan(code: String) = GlobalContext.get().get<ScannerInput>().submit("sorthub://scan?code=$code")
    private fun str(id: Int) = rule.activity.getString(id)
    private fun await(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun topBarShowsTitleAndSettingsOpensAbout() {
        rule.onNodeWithText(str(R.string.scan_top_bar_title)).assertExists()
        rule.onNodeWithContentDescription(str(R.string.about_open_description)).performClick()
        rule.onNodeWithText(str(R.string.update_check)).assertExists()
    }

    @Test
    fun invalidRejectedAndFailedScansShowSnackbarsOnScan() {
        // A link that is not a sorthub scan link is rejected before any request is made, so codes
        // stays empty.
        GlobalContext.get().get<ScannerInput>().submit("https://x?code=1")
        await(str(R.string.error_invalid_scan))
        assertTrue(codes.isEmpty())
        scan("rejected")
        await("Karta neplatná")
        // A 500 maps to the error_server snackbar and a missing host to error_no_internet, and the
        // screen stays on scan after each one.
        scan("500")
        await(str(R.string.error_server))
        scan("down")
        await(str(R.string.error_no_internet))
        rule.onNodeWithText(str(R.string.scan_title)).assertExists()
    }

    @Test
    fun allowedSetsSessionAndOpensSummaryDroppingScansWhileVerifying() {
        val before = Instant.now()
        scan("ok")
        // Waits until the ok request is in flight. The 500 scan sent now is dropped, so ok is the
        // only code that ever reaches the handler.
        rule.waitUntil { codes.size == 1 }
        scan("500")
        rule.waitForIdle()
        gate.complete(Unit)
        // The name and the plate 2AB 0002 come from SCAN_ALLOWED, and arrivedAt must be no earlier
        // than the instant taken just before the scan.
        await("Eva Malá")
        assertEquals(listOf("ok"), codes)
        val session = GlobalContext.get().get<ActiveWasteSession>().current.value!!
        assertEquals("2AB 0002", session.licensePlate)
        assertTrue(!session.arrivedAt!!.isBefore(before))
    }

    @Test
    fun blockedOpensSummaryWithReason() {
        // The blocked reply has no allowed flag, yet the summary still opens and shows its message
        // under TAG_BLOCKED_REASON.
        scan("blocked")
        await("Limit vyčerpán")
        rule.onNodeWithTag(TAG_BLOCKED_REASON).assertExists()
    }
}
