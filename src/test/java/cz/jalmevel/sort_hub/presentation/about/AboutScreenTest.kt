/*
 * Robolectric tests of the About screen's update flow, reached from MainActivity. Koin's HTTP
 * client is replaced by a MockEngine client that records every URL. It serves the apk bytes for
 * any URL containing ".apk", a manifest built from the mutable fields at UPDATE_MANIFEST_URL, and
 * 404 for anything else. Each test sets the manifest version relative to the installed one, may
 * place an apk in the cache, and opens About. It then checks the check results, download progress
 * and screen-on state, the install intent through FileProvider, a hash mismatch, the missing
 * install permission and navigation away.
 */
package cz.jalmevel.sort_hub.presentation.about

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.BuildConfig
import cz.jalmevel.sort_hub.KoinOverrideRule
import cz.jalmevel.sort_hub.MainActivity
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.scanner.ScannerInput
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writeFully
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(AndroidJUnit4::class)
class AboutScreenTest {
    /**
     * 40,000 bytes, so writing the first 20,000 shows 50 percent.
     */
    private val apk = ByteArray(40_000) { it.toByte() }
    /**
     * A var, so one test can replace it with a hash the served bytes do not match.
     */
    private var sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var versionCode = 0
    /**
     * The manifest status, version and apk body are read when each request arrives, so tests can
     * change them between checks.
     */
    private var manifestStatus = HttpStatusCode.OK
    private var apkBody = ByteReadChannel(apk)
    private val requested = mutableListOf<String>()

    @get:Rule(order = 0)
    val koin = KoinOverrideRule {
        // Granted inside the rule, before the activity launches, so the overlay dialog never
        // opens.
        ShadowSettings.setCanDrawOverlays(true) // overlay setup done, so no dialog covers the Scan screen
        module {
            single {
                HttpClient(MockEngine { request ->
                    val url = request.url.toString().also { requested += it }
                    when {
                        ".apk" in url -> respond(apkBody)
                        // The apk branch comes first, because the apk URL is not the manifest URL
                        // and would otherwise get a 404.
                        url != BuildConfig.UPDATE_MANIFEST_URL -> respondError(HttpStatusCode.NotFound)
                        else -> respond(
                            """{"version_code":$versionCode,"version_name":"$versionCode.0","apk_url":"https://dl.example/app-2.apk?x=1",
                            "sha256":"${sha.uppercase()}","size":${apk.size},"notes":"Opravy chyb"}""",
                            manifestStatus, headersOf(HttpHeaders.ContentType, "application/json"),
                        )
                    }
                }) { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy because the package info can be read only once the activity exists; it holds the
     * version name and the version code.
     */
    private val installed by lazy {
        val info = rule.activity.packageManager.getPackageInfo(rule.activity.packageName, 0)
        info.versionName!! to PackageInfoCompat.getLongVersionCode(info).toInt()
    }
    /**
     * The expected cache path takes the apk URL's file name without its query string.
     */
    private val cached get() = File(rule.activity.cacheDir, "updates/app-2.apk")
    private val packages get() = shadowOf(rule.activity.packageManager)

    private fun s(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shown(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun started() = shadowOf(rule.activity).nextStartedActivity
    /**
     * True if the root or any descendant view has keepScreenOn set.
     */
    private fun keptOn(v: View = rule.activity.window.decorView): Boolean =
        v.keepScreenOn || v is ViewGroup && v.children.any { keptOn(it) }

    private fun openAbout(newer: Boolean = true, withCachedApk: Boolean = false) {
        // newer sets the manifest one version code above the installed app; otherwise the two are
        // equal, which counts as up to date.
        versionCode = installed.second + if (newer) 1 else 0
        // The file is written before About opens, so the first check already sees it.
        if (withCachedApk) cached.apply { parentFile!!.mkdirs() }.writeBytes(apk)
        rule.onNodeWithContentDescription(s(R.string.about_open_description)).performClick()
        waitFor(s(R.string.about_installed_version))
    }

    @Test
    fun showsVersionServerAndCheckResults() {
        // The versions are equal, so the app reports it is up to date and deletes the cached apk.
        openAbout(newer = false, withCachedApk = true)
        waitFor(s(R.string.update_up_to_date))
        rule.onNodeWithText(s(R.string.app_name)).assertExists()
        rule.onNodeWithText(s(R.string.about_version_format, installed.first, installed.second)).assertExists()
        rule.onNodeWithText(URI(BuildConfig.BASE_URL).host).assertExists()
        assertFalse(cached.exists())

        // A 503 from the manifest shows the failure text with the service-unavailable message.
        manifestStatus = HttpStatusCode.ServiceUnavailable
        click(s(R.string.update_check))
        waitFor(s(R.string.update_failed_format, s(R.string.error_service_unavailable)))

        // The manifest is now one above the installed code, so the update is offered with its name
        // "N.0", its notes and a Download button.
        manifestStatus = HttpStatusCode.OK
        versionCode++
        click(s(R.string.update_check))
        waitFor(s(R.string.update_available_format, "$versionCode.0", versionCode))
        rule.onNodeWithText("Opravy chyb").assertExists()
        rule.onNodeWithText(s(R.string.update_download)).assertExists()
    }

    @Test
    fun downloadShowsProgressThenInstallsThroughFileProvider() {
        packages.setCanRequestPackageInstalls(true)
        // A ByteChannel lets the test release the apk body in two halves.
        val body = ByteChannel()
        apkBody = body
        openAbout()
        waitFor(s(R.string.update_download))
        click(s(R.string.update_download))
        // Half of 40,000 bytes is 20,000, so progress reads 50.
        runBlocking { body.writeFully(apk, 0, apk.size / 2); body.flush() }
        waitFor(s(R.string.update_downloading_format, 50))
        // While downloading, the screen is kept on and the Check button is disabled.
        assertTrue(keptOn())
        rule.onNodeWithText(s(R.string.update_check)).assertIsNotEnabled()

        // The second half plus closing the channel completes the body, so the hash can be checked.
        runBlocking { body.writeFully(apk, apk.size / 2, apk.size); body.flushAndClose() }
        waitFor(s(R.string.update_ready))
        rule.waitForIdle()
        // The screen-on flag is cleared once the download ends.
        assertFalse(keptOn())
        // With the install permission granted, a ready apk launches the installer at once. It gets
        // ACTION_VIEW with the package-archive type and a content URI from the app's FileProvider
        // authority, plus a read grant.
        val install = started()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${rule.activity.packageName}.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("/updates/app-2.apk", install.data!!.path)
        assertArrayEquals(apk, cached.readBytes())

        // Without the permission, Install opens the unknown-sources settings. Once the permission
        // is back, it launches the same URI again.
        packages.setCanRequestPackageInstalls(false)
        click(s(R.string.update_install))
        rule.waitForIdle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
        packages.setCanRequestPackageInstalls(true)
        click(s(R.string.update_install))
        rule.waitForIdle()
        assertEquals(install.data, started().data)
    }

    @Test
    fun hashMismatchFailsAndRemovesTheFile() {
        packages.setCanRequestPackageInstalls(true)
        // A hash that the served bytes cannot match.
        sha = "0".repeat(64)
        openAbout()
        waitFor(s(R.string.update_download))
        click(s(R.string.update_download))
        // A mismatch shows the hash error, deletes the downloaded file and starts no installer.
        waitFor(s(R.string.update_failed_format, s(R.string.error_hash_mismatch)))
        assertFalse(cached.exists())
        assertNull(started())
    }

    @Test
    fun downloadWithoutPermissionOpensInstallSettings() {
        // Without the permission, Download opens the unknown-sources settings for this package,
        // and no apk is ever requested.
        packages.setCanRequestPackageInstalls(false)
        openAbout()
        waitFor(s(R.string.update_download))
        click(s(R.string.update_download))
        rule.waitForIdle()
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${rule.activity.packageName}", settings.dataString)
        assertTrue(requested.none { it.contains(".apk") })
    }

    @Test
    fun matchingCachedApkIsReadyAtOnce() {
        // A cached apk that matches the manifest hash is offered for install at once, without
        // downloading.
        openAbout(withCachedApk = true)
        waitFor(s(R.string.update_install))
        assertTrue(requested.none { it.contains(".apk") })
    }

    @Test
    fun backAndScanLeaveAbout() {
        openAbout()
        // Back returns to the Scan screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(s(R.string.scan_instruction))
        assertFalse(shown(s(R.string.about_installed_version)))

        openAbout()
        // A scan submitted while About is open must also take the app off the About screen.
        GlobalContext.get().get<ScannerInput>().submit("sorthub://scan?code=X")
        rule.waitUntil(5_000) { !shown(s(R.string.about_installed_version)) }
    }
}
