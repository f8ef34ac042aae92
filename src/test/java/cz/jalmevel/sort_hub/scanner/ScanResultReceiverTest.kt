/*
 * Robolectric test that sends real broadcasts with the scanner result action and checks whether
 * they start MainActivity. The check depends on the payload, the keyguard lock state and the power
 * interactive state.
 */
package cz.jalmevel.sort_hub.scanner

import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScanResultReceiverTest {
    /**
     * Koin is global, so it is stopped after each test to keep its state from reaching the next
     * one.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun opensMainActivityOnlyWhenInteractiveUnlockedAndValid() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The main looper is idled so the receiver runs before the next started activity is taken.
        // The result is null if nothing was started.
        fun send(data: String): Intent? {
            app.sendBroadcast(Intent("com.rscja.android.DATA_RESULT").putExtra("data", data))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedActivity
        }
        val link = "sorthub://scan?code=A1"
        // A valid link starts MainActivity, and the link itself becomes the intent data.
        val started = send(link)!!
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(link, started.dataString)
        // A bare code that is not a deep link starts nothing.
        assertNull(send("A1"))

        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        assertNull(send(link))
        // The device is unlocked again so that only the non-interactive condition blocks the
        // launch below.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(false)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        assertNull(send(link))
    }
}
