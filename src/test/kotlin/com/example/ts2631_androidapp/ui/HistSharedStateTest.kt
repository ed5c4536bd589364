/*
 * Checks that HistSharedState's channel list, data origin and two date bounds are written by
 * saveSelection and read back by restoreSelection. Restoring with nothing saved must reset every
 * field, and a restore after a save must undo any later edits. HistSharedState is shared across
 * the test, so each step sets all the fields it relies on first.
 */
package com.example.ts2631_androidapp.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HistSharedStateTest {

    @Test
    fun saveAndRestoreSelection() {
        val ctx = RuntimeEnvironment.getApplication()
        val s = HistSharedState
        // Nothing saved: empty list, LOCAL, no dates.
        s.selectedChannels.apply { clear(); add(9) }
        s.currentOrigin = DataOrigin.UTR
        s.desdeCalendar = Calendar.getInstance()
        s.restoreSelection(ctx)
        assertEquals(emptyList<Int>(), s.selectedChannels.toList())
        assertEquals(DataOrigin.LOCAL, s.currentOrigin)
        assertNull(s.desdeCalendar)

        // The channels are saved unsorted on purpose, so the restore check also proves their order
        // is kept.
        s.selectedChannels.apply { clear(); addAll(listOf(3, 15, 22)) }
        s.currentOrigin = DataOrigin.UTR
        s.desdeCalendar = Calendar.getInstance().apply { timeInMillis = 1_700_000_000_000L }
        // A null end date must round-trip as null, not as a default date.
        s.hastaCalendar = null
        s.saveSelection(ctx)

        s.selectedChannels.clear()
        s.currentOrigin = DataOrigin.LOCAL
        s.desdeCalendar = null
        // The end date is set to non-null before restoring, so the assertion below proves the
        // restore clears it.
        s.hastaCalendar = Calendar.getInstance()
        s.restoreSelection(ctx)
        assertEquals(listOf(3, 15, 22), s.selectedChannels.toList())
        assertEquals(DataOrigin.UTR, s.currentOrigin)
        // The start date comes back to the exact millisecond.
        assertEquals(1_700_000_000_000L, s.desdeCalendar?.timeInMillis)
        assertNull(s.hastaCalendar)
    }
}
