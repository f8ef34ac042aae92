/*
 * Tests the update download against a MockEngine client that always returns the same 1000 bytes
 * with a chosen status. The release's sha256 is computed from exactly those bytes, so a complete
 * download verifies. The expected file is updates/app.apk under the temporary root, named from the
 * release's apk URL. One case checks progress and the final step of a download. The other checks
 * that a stale cached file is discarded and that an error status leaves nothing on disk.
 */
package cz.jalmevel.sort_hub.data

import cz.jalmevel.sort_hub.domain.AppRelease
import cz.jalmevel.sort_hub.domain.DataError
import cz.jalmevel.sort_hub.domain.DownloadStep
import cz.jalmevel.sort_hub.domain.Result
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KtorAppUpdateDataSourceTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Bytes cycle through every byte value, so a truncated or reordered file fails the hash.
     */
    private val apk = ByteArray(1000) { it.toByte() }
    private val release = AppRelease(
        2, "2.0", "https://dl.example/app.apk",
        MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, null, "",
    )
    /**
     * Computed on each access because the temporary folder exists only while a test runs.
     */
    private val target get() = File(tmp.root, "updates/app.apk")

    private fun source(status: HttpStatusCode = HttpStatusCode.OK) =
        KtorAppUpdateDataSource(HttpClient(MockEngine { respond(apk, status) }), "https://dl.example/m.json", tmp.root)

    @Test
    fun unknownSizeGivesIndeterminateProgressThenTheVerifiedFile() = runBlocking {
        val steps = source().download(release).toList()
        // The reply declares no size, so the first step is Progress(null), meaning indeterminate.
        // The last step is Done with the verified file.
        assertEquals(Result.Success(DownloadStep.Progress(null)), steps.first())
        assertEquals(Result.Success(DownloadStep.Done(target)), steps.last())
    }

    @Test
    fun staleCacheIsNotOfferedAndErrorStatusWritesNoFile() = runBlocking {
        // A partial file at the target path does not match the hash, so cachedApk returns null and
        // deletes it.
        target.apply { parentFile!!.mkdirs() }.writeText("partial")
        assertNull(source().cachedApk(release))
        assertFalse(target.exists())
        // A 404 produces a single NOT_FOUND error step and creates no file.
        assertEquals(listOf(Result.Error(DataError.Network.NOT_FOUND)), source(HttpStatusCode.NotFound).download(release).toList())
        assertFalse(target.exists())
    }
}
