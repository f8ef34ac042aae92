/*
 * Runs the summary against a MockEngine client that builds each reply from the submission JSON
 * that scan stores, which lets a test shape the server's waste_submission. Any request other than
 * a PATCH gets that JSON wrapped in an allowed verification and the user Eva Malá. A PATCH records
 * its path and body in patch and then suspends on gate, so the test can check the in-progress
 * state before releasing the response. One test covers a legal entity with no items, and the other
 * covers complete through to the success screen.
 */
package cz.jalmevel.sort_hub.presentation.summary

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.KoinOverrideRule
import cz.jalmevel.sort_hub.MainActivity
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.domain.ActiveWasteSession
import cz.jalmevel.sort_hub.scanner.ScannerInput
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.text.DecimalFormatSymbols
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class SummaryServerVisitTest {
    /**
     * Raw JSON object that is spliced into both reply shapes; scan sets it before submitting.
     */
    private var submission = ""
    private val gate = CompletableDeferred<Unit>()
    /**
     * Holds the encoded path and the body text of the last PATCH; it stays null until complete
     * sends one.
     */
    private var patch: Pair<String, String>? = null

    @get:Rule(order = 0)
    val koin = KoinOverrideRule {
        ShadowSettings.setCanDrawOverlays(true) // no overlay setup dialog over the screen
        module {
            single {
                HttpClient(MockEngine { request ->
                    val body = if (request.method == HttpMethod.Patch) {
                        // The request is recorded before the wait on gate, so the test can see it
                        // while the response is still held back.
                        patch = request.url.encodedPath to String(request.body.toByteArray())
                        gate.await()
                        """{"body":{"waste_submission":$submission}}"""
                    } else {
                        """{"body":{"verification":{"allowed":true},"nia_user":{"id":"u","name":"Eva Malá"},"waste_submission":$submission}}"""
                    }
                    respond(body, headers = headersOf("Content-Type", "application/json"))
                }) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun node(text: String) = rule.onNodeWithText(text, useUnmergedTree = true)
    /**
     * Scrolls the scrollable container until a node with this text is composed, and fails if no
     * such node exists.
     */
    private fun seen(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    private val session get() = GlobalContext.get().get<ActiveWasteSession>()

    private fun scan(json: String) {
        submission = json
        GlobalContext.get().get<ScannerInput>().submit("sorthub://scan?code=A")
        // Eva Malá appears only in the scan reply, so her name shows that the summary has loaded.
        rule.waitUntil { rule.onAllNodesWithText("Eva Malá").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun legalEntityShowsBannerWithItsMunicipalityAndCreateOpensEditScreen() {
        // The user has its own waste_collection municipality, Písek, which the legal entity banner
        // shows beside the submission's Tábor and its yard. With no items, the summary offers
        // create instead of edit and complete.
        scan("""{"id":"s1","ruian_municipality":{"name":"Tábor"},"collection_yard":{"id":"y","name":"Dvůr Tábor"},
            "user":{"id":"le","name":"Firma","waste_collection_ruian_municipality":{"name":"Písek"}}}""")
        rule.onNodeWithTag(TAG_LEGAL_ENTITY_BANNER).assertExists()
        listOf(s(R.string.summary_legal_entity_municipality, "Písek"), "Tábor", "Dvůr Tábor",
            s(R.string.summary_license_plate_add), s(R.string.summary_empty_message)).forEach { seen(it) }
        listOf(R.string.summary_edit, R.string.summary_complete).forEach { node(s(it)).assertDoesNotExist() }
        rule.onNodeWithText(s(R.string.summary_create)).performClick()
        node(s(R.string.edit_save)).assertExists()
    }

    @Test
    fun completePatchesWithClockTimeShowsProgressThenSuccessClearsToScan() {
        // Olej's 1.256 is shown with two decimals as 1, the locale's separator, 26 and then l.
        // Sklo's 3 is shown as a whole 3 kg. Papír has no value or unit and is shown as a dash.
        // Only Olej is marked dangerous.
        scan("""{"id":"s2","license_plate":"3EF 9012","items":[
            {"waste_type":{"id":"o","name":"Olej","dangerous":true,"waste_type_unit":{"id":"l","unit":"l"}},"value":1.256},
            {"waste_type":{"id":"g","name":"Sklo","waste_type_unit":{"id":"k","unit":"kg"}},"value":3},
            {"waste_type":{"id":"p","name":"Papír"}}]}""")
        val sep = DecimalFormatSymbols.getInstance().decimalSeparator
        listOf("3EF 9012", "1${sep}26 l", "3 kg", "—").forEach { seen(it) }
        rule.onAllNodesWithContentDescription(s(R.string.hazard_mark_description)).assertCountEquals(1)
        rule.onNodeWithTag(TAG_LEGAL_ENTITY_BANNER).assertDoesNotExist()

        val before = Instant.now()
        rule.onNodeWithText(s(R.string.summary_complete)).performClick()
        // The PATCH is parked on gate, so complete stays disabled and an indeterminate progress
        // bar shows until the test completes gate.
        rule.waitUntil { patch != null }
        rule.onNodeWithText(s(R.string.summary_complete)).assertIsNotEnabled()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        gate.complete(Unit)
        rule.waitUntil { rule.onAllNodesWithText(s(R.string.summary_success_title)).fetchSemanticsNodes().isNotEmpty() }
        val (path, body) = patch!!
        // The PATCH targets the submission id s2, and applied_at in its body must parse as an ISO
        // instant between the click and now.
        assertTrue(path.endsWith("/waste_submissions/s2"))
        val applied = Instant.parse(Regex("\"applied_at\":\"([^\"]+)\"").find(body)!!.groupValues[1])
        assertFalse(applied < before || applied > Instant.now())

        // Dismissing the success screen returns to scan with the session cleared.
        rule.onNodeWithText(s(R.string.summary_success_dismiss)).performClick()
        node(s(R.string.scan_title)).assertExists()
        assertNull(session.current.value)
    }
}
