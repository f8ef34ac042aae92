/*
 * Robolectric tests that drive the real MainActivity while Koin's HTTP client is replaced by a
 * MockEngine client for the scan endpoint. The handler records every qrcode it receives in codes.
 * It answers "ok" with an allowed verification and every other code with a 500. Tests can
 * therefore tell which scanner inputs reached the server by reading codes, or by the error text
 * the 500 puts on screen. The cases cover the overlay-permission dialog's settings intents,
 * scanner broadcasts across lifecycle states, new intents, and deep links on launch and on
 * recreation.
 */
package cz.jalmevel.sort_hub

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import cz.jalmevel.sort_hub.scanner.ScannerInput
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * The MockEngine handler appends to this list while the test thread reads it, so a
     * copy-on-write list is used.
     */
    private val codes = CopyOnWriteArrayList<String?>()

    /**
     * Order 0 loads the overriding client before the compose rule runs, so each activity launched
     * in a test already uses it.
     */
    @get:Rule(order = 0)
    val koin = KoinOverrideRule {
        module {
            single {
                scanHttp { req ->
                    codes += req.qrcode
                    // Only "ok" decodes to a user. Any other code gets a 500, which the screen
                    // shows as the server error text.
                    if (req.qrcode == "ok") scanJson(SCAN_ALLOWED) else respondError(HttpStatusCode.InternalServerError)
                }
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads the scan that ScannerInput is still holding; null means nothing is waiting to be
     * consumed.
     */
    private val pending get() = GlobalContext.get().get<ScannerInput>().pending.value
    /**
     * Explicit intent carrying a sorthub deep link; the code query parameter is the scanned value.
     */
    private fun link(code: String) = Intent(app, MainActivity::class.java).setData(Uri.parse("sorthub://scan?code=$code"))
    /**
     * Sends the same action and "data" extra as a hardware scanner broadcast, with a sorthub link
     * as the payload.
     */
    private fun broadcast(code: String) = app.sendBroadcast(
        Intent("com.rscja.android.DATA_RESULT").putExtra("data", "sorthub://scan?code=$code"),
    )
    /**
     * Polls up to 5000 ms for at least one node with this text; querying all nodes avoids an error
     * when none or several match.
     */
    private fun await(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun overlayDialogOpensAppSettingsFallsBackAndHidesOnceGranted() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val action = app.getString(R.string.overlay_permission_action)
            // The first click must open the overlay-permission settings for this package.
            rule.onNodeWithText(action).performClick()
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
            assertEquals("package:${app.packageName}", intent.dataString)

            // From here Robolectric starts only intents that resolve. Only ACTION_SETTINGS is
            // registered, so the overlay screen cannot open and the second click must fall back to
            // general settings.
            shadowOf(app).checkActivities(true)
            val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "s" } }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)
            rule.onNodeWithText(action).performClick()
            assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)

            // After the permission is granted, cycling through STARTED back to RESUMED makes the
            // activity check again, and the dialog must disappear.
            ShadowSettings.setCanDrawOverlays(true)
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithText(app.getString(R.string.overlay_permission_title)).assertDoesNotExist()
        }
    }

    @Test
    fun broadcastWhileStartedAndNewIntentReachScanner() {
        // Not closed: onNewIntent's setIntent hides the activity from ActivityScenario's tracking.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // b1 is sent while the activity is resumed. The 500 reply puts error_server on screen,
        // which shows the broadcast was handled.
        broadcast("b1")
        await(app.getString(R.string.error_server))
        // In CREATED the receiver must ignore b2. After the main looper drains nothing is pending,
        // and the final list shows b2 never reached the server.
        scenario.moveToState(Lifecycle.State.CREATED)
        broadcast("b2")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(pending)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Delivers n1 to the running activity in the same way a second deep link arrives.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link("n1")) }
        rule.waitUntil { codes.size == 2 }
        // Exactly b1 then n1 proves the broadcast sent while stopped was dropped.
        assertEquals(listOf("b1", "n1"), codes)
    }

    @Test
    fun launchDeepLinkIsScannedButNotAgainOnRecreation() {
        // The launch link "ok" is scanned once, and the allowed reply shows the user name from
        // SCAN_ALLOWED.
        ActivityScenario.launch<MainActivity>(link("ok")).use { scenario ->
            await("Eva Malá")
            // Recreation hands the same launch intent back. The code must not be queued again, so
            // pending stays null and codes keeps a single "ok".
            scenario.recreate()
            rule.waitForIdle()
            assertNull(pending)
            assertEquals(listOf("ok"), codes)
        }
    }
}
