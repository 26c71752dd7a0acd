/*
 * A plain JVM test of milliSecondsToTimer at zero, below an hour and past an hour.
 */
package com.ixredex.videomaker

import com.ixredex.videomaker.utils.Utils

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsTest {
    @Test
    fun milliSecondsToTimerShowsHoursOnlyWhenThereAreAny() {
        assertEquals("0:00", Utils.milliSecondsToTimer(0))
        // 65,999 ms truncates to 65 s, shown as 1:05, so seconds are never rounded up.
        assertEquals("1:05", Utils.milliSecondsToTimer(65_999))
        assertEquals("59:59", Utils.milliSecondsToTimer(3_599_000))
        assertEquals("1:02:05", Utils.milliSecondsToTimer(3_725_000))
    }
}
