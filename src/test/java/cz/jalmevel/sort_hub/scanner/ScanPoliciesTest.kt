/*
 * Unit tests for the scanner's pure policy objects. They cover extracting a code from a QR deep
 * link, reading the raw value from a scan broadcast, gating app launch on device lock state,
 * suppressing the initial value after activity recreation, deciding on overlay-permission setup,
 * and how ScannerInput queues a pending scan.
 */
package cz.jalmevel.sort_hub.scanner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanPoliciesTest {
    private fun parse(raw: String?) = DeepLinkParser.parseQrPayload(raw)

    @Test
    fun deepLinkParserReadsCodeOrWholeQuery() {
        // Surrounding spaces are trimmed and the code value is URL-decoded, so "A+1%2F2" becomes
        // "A 1/2".
        assertEquals("A 1/2", parse(" sorthub://scan?code=A+1%2F2 "))
        // The scheme is matched regardless of letter case.
        assertEquals("A", parse("SORTHUB://scan?code=A"))
        // When the query has no sole code parameter, the whole query string is returned as is, for
        // example "token=Z" or "code=A&p=1".
        assertEquals("token=Z", parse("sorthub://scan?token=Z"))
        assertEquals("code=A&p=1", parse("sorthub://scan?code=A&p=1"))
        // Each of these gives null: null or blank input, another scheme, no query, an empty or
        // blank code, a broken percent escape, or a space after the scheme. The input is also
        // passed as the assertion message, so a failure names the case.
        listOf(null, " ", "https://x?code=A", "sorthub://scan", "sorthub://scan?code=", "sorthub://scan?code=%20", "sorthub://scan?code=%", "sorthub:// x")
            .forEach { assertNull(it, parse(it)) }
    }

    @Test
    fun scanPolicies() {
        val link = "sorthub://scan?code=A"
        // A value is read only for the InfoWedge result action, and it comes from the "data" extra
        // through the lookup lambda.
        assertEquals(link, ScanPayloadProcessor.rawValue(ScannerContract.INFO_WEDGE_RESULT_ACTION) { if (it == "data") link else null })
        assertNull(ScanPayloadProcessor.rawValue("other") { link })
        // The link is trimmed before it is returned, but nothing is returned while the device is
        // locked or when the link has no code.
        assertEquals(link, ScanLaunchPolicy.deepLinkToLaunch(" $link ", isDeviceUnlocked = true))
        assertNull(ScanLaunchPolicy.deepLinkToLaunch(link, isDeviceUnlocked = false))
        assertNull(ScanLaunchPolicy.deepLinkToLaunch("sorthub://scan", isDeviceUnlocked = true))
        assertEquals(link, ScanIntentDeliveryPolicy.initialValue(link, isActivityRecreated = false))
        // An activity that was recreated gets no initial value.
        assertNull(ScanIntentDeliveryPolicy.initialValue(link, isActivityRecreated = true))
        assertTrue(OverlayPermissionPolicy.shouldShowSetup(canDrawOverlays = false))
        assertFalse(OverlayPermissionPolicy.shouldShowSetup(canDrawOverlays = true))
        val input = ScannerInput()
        // The second submit does not replace the scan that is still pending, so "a" stays until
        // consume() clears it.
        input.submit("a")
        input.submit("b")
        assertEquals("a", input.pending.value)
        input.consume()
        assertNull(input.pending.value)
    }
}
