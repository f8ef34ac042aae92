/*
 * Checks that each Result helper acts only on its own side. map transforms a success and passes an
 * error through. onSuccess and onFailure run only on their side and return the same instance, so
 * they can be chained. asEmptyResult turns a success into Unit and keeps an error as it is.
 */
package cz.jalmevel.sort_hub.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class ResultTest {
    private val ok: Result<Int, DataError> = Result.Success(5)
    private val failed: Result<Int, DataError> = Result.Error(DataError.Local.DISK_FULL)

    @Test
    fun helpersActOnTheirOwnSideOnly() {
        assertEquals(Result.Success("5"), ok.map { it.toString() })
        // fail() would throw if map called its lambda on an error.
        assertEquals(failed, failed.map { fail() })
        val seen = mutableListOf<Any>()
        assertSame(ok, ok.onSuccess { seen += it }.onFailure { seen += it })
        assertSame(failed, failed.onSuccess { seen += it }.onFailure { seen += it })
        // Each chain adds one value: 5 from the success and DISK_FULL from the error.
        assertEquals(listOf<Any>(5, DataError.Local.DISK_FULL), seen)
        assertEquals(Result.Success(Unit), ok.asEmptyResult())
        assertEquals(failed, failed.asEmptyResult())
    }
}
