/*
 * Checks that isNewer compares version codes only: 6 is newer than the installed 5, while 5 and 4
 * are not. The version name "9.9" plays no part.
 */
package cz.jalmevel.sort_hub.domain

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    private fun release(versionCode: Int) = AppRelease(versionCode, "9.9", "", "", null, "")

    @Test
    fun onlyAHigherVersionCodeIsNewer() {
        assertTrue(UpdatePolicy.isNewer(release(6), 5))
        assertFalse(UpdatePolicy.isNewer(release(5), 5))
        assertFalse(UpdatePolicy.isNewer(release(4), 5))
    }
}
