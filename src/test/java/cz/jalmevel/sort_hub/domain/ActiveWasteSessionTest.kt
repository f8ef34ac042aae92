/*
 * Tests the in-memory session that holds the current submission, the waste-type catalogue, a
 * blocked visit and a flag for unsent local edits. set and edit both keep the earlier arrival time
 * when the new submission has none. Only edit raises the flag, and a later set lowers it again.
 * block and clear each empty the submission, the catalogue and the flag. A later set removes the
 * blocked visit, and so does clear.
 */
package cz.jalmevel.sort_hub.domain

import cz.jalmevel.sort_hub.data.FakeWasteDataSource
import cz.jalmevel.sort_hub.model.BlockedVisit
import cz.jalmevel.sort_hub.model.TerminalUser
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteSubmissionState
import java.time.Instant
import org.junit.Assert.*
import org.junit.Test

class ActiveWasteSessionTest {
    private val arrived = Instant.parse("2026-01-01T08:00:00Z")
    private val submission = WasteSubmission("s", TerminalUser("u", "Jan", null, null), null, null, null, null,
        null, null, null, WasteSubmissionState.PREPARED, arrived, null, emptyList())
    private val session = ActiveWasteSession()

    @Test
    fun setAndEditKeepEarlierArrivalWhenTheNewOneHasNone() {
        // The second set has no arrival time, so 08:00 is kept while the licence plate changes to
        // A, and the flag stays down.
        session.set(submission)
        session.set(submission.copy(arrivedAt = null, licensePlate = "A"))
        assertEquals(submission.copy(licensePlate = "A"), session.current.value)
        assertFalse(session.hasLocalChanges.value)
        // edit also keeps 08:00, but it marks the session as having local changes.
        session.edit(submission.copy(arrivedAt = null, licensePlate = "B"))
        assertEquals(submission.copy(licensePlate = "B"), session.current.value)
        assertTrue(session.hasLocalChanges.value)
        // A set with a real arrival of 08:01 replaces 08:00 and clears the change flag.
        val later = arrived.plusSeconds(60)
        session.set(submission.copy(arrivedAt = later))
        assertEquals(later, session.current.value?.arrivedAt)
        assertFalse(session.hasLocalChanges.value)
    }

    @Test
    fun blockDropsSubmissionAndCatalogueAndClearEmptiesAll() {
        val visit = BlockedVisit(submission.user, null, submission, "limit")
        session.setCatalogue(FakeWasteDataSource.catalogue)
        session.edit(submission)
        // Blocking stores the visit and drops the submission, the catalogue and the change flag.
        session.block(visit)
        assertEquals(visit, session.blocked.value)
        assertNull(session.current.value)
        assertTrue(session.wasteTypes.value.isEmpty())
        assertFalse(session.hasLocalChanges.value)
        // A new submission removes the blocked visit.
        session.set(submission)
        assertNull(session.blocked.value)

        session.setCatalogue(FakeWasteDataSource.catalogue)
        session.edit(submission)
        session.clear()
        assertNull(session.current.value)
        assertTrue(session.wasteTypes.value.isEmpty())
        assertFalse(session.hasLocalChanges.value)
        // clear also removes a blocked visit.
        session.block(visit)
        session.clear()
        assertNull(session.blocked.value)
    }
}
