/*
 * Tests the rules that turn reply DTOs into domain models. A verification becomes Allowed,
 * Blocked, Rejected or null depending on the allowed flag and on whether a usable user and a
 * submission are present. When a submission is built, its user is chosen in a fixed order of
 * precedence, with a display name built from first and last names when the name is blank. Item
 * values keep the decimal from the reply.
 */
package cz.jalmevel.sort_hub.data.dto

import cz.jalmevel.sort_hub.model.QrVerification
import cz.jalmevel.sort_hub.model.TerminalUser
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DtoMappersTest {
    private val eva = NiaUserDto("u1", name = "Eva")
    private val sub = WasteSubmissionDto("s1", niaUser = NiaUserInfoDto("u2", "Own"))

    /**
     * Builds a reply from the given parts and maps it; the defaults give a usable user and a
     * submission.
     */
    private fun verify(allowed: Boolean, message: String? = null, user: NiaUserDto? = eva, submission: WasteSubmissionDto? = sub) =
        VerifyQrCodeResponseDto(VerificationDto(allowed, message), niaUser = user, wasteSubmission = submission).toQrVerification()

    @Test
    fun verificationDecidesAllowedBlockedOrRejected() {
        // An allowed reply needs both a user and a submission; if either is missing the mapping
        // gives null.
        assertEquals("Eva", (verify(true) as QrVerification.Allowed).submission.user.name)
        assertNull(verify(true, user = null))
        assertNull(verify(true, submission = null))

        // Not allowed with a usable user gives Blocked, keeping the reason and the mapped
        // submission.
        val blocked = (verify(false, "Limit") as QrVerification.Blocked).visit
        assertEquals("Limit", blocked.reason)
        assertEquals("Eva", blocked.submission!!.user.name)
        // A blank message becomes UNKNOWN_REJECTION, and the submission may be absent.
        assertEquals(UNKNOWN_REJECTION, (verify(false, " ", submission = null) as QrVerification.Blocked).visit.reason)
        // A user with only a first name still counts as usable.
        assertTrue(verify(false, user = NiaUserDto("u1", firstName = "Jan")) is QrVerification.Blocked)

        // A user with a blank name and no other names is not usable, which gives Rejected with the
        // server's message. No user and no message gives the unknown reason.
        assertEquals(QrVerification.Rejected("Zákaz"), verify(false, "Zákaz", user = NiaUserDto("u1", " ")))
        assertEquals(QrVerification.Rejected(UNKNOWN_REJECTION), verify(false, null, user = null))
    }

    @Test
    fun submissionUserPrecedence() {
        val over = TerminalUser("o", "Over", null, null)
        val fallback = TerminalUser("f", "Fallback", null, null)
        val noOwn = sub.copy(niaUser = null)
        // The explicit user wins over the submission's own user, the own user wins over the
        // fallback, and with none of them the result is null.
        assertEquals(over, sub.toWasteSubmission(over, fallback)!!.user)
        assertEquals("Own", sub.toWasteSubmission(fallbackUser = fallback)!!.user.name)
        assertEquals(fallback, noOwn.toWasteSubmission(fallbackUser = fallback)!!.user)
        assertNull(noOwn.toWasteSubmission())
        // A blank name is replaced by the first and last names joined with a space.
        assertEquals("Jan Novák", NiaUserDto("u", " ", "Jan", "Novák").toTerminalUser().name)
    }

    @Test
    fun itemValueKeepsTheRepliedDecimal() {
        // The zero delta requires 1.256 to come through exactly as sent.
        val item = Json.decodeFromString<WasteSubmissionItemDto>("""{"waste_type":{"id":"o"},"value":1.256}""")
        assertEquals(1.256, item.toWasteSubmissionItem()!!.value!!, 0.0)
    }
}
