/*
 * Plain JUnit checks of Astro, LunarCalendar and Events against one known new moon and the full
 * moon after it, accepting five minutes of error through near. config builds an Events.Config with
 * hour and half-hour announcements off and the zone set to UTC, so only the lunar events, phases
 * or hours a test enables appear.
 */
package com.valrefen.app

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LunarTest {
    private fun ms(s: String) = Instant.parse(s).toEpochMilli()
    private val newMoon = ms("2024-04-08T18:21:00Z")      // 2024-04-08 18:21 UTC
    private val fullMoon = ms("2024-04-23T23:49:00Z")
    /**
     * 300_000 ms is five minutes; the failure message shows the time actually returned.
     */
    private fun near(want: Long, got: Long) = assertTrue("${Instant.ofEpochMilli(got)}", Math.abs(got - want) < 300_000)
    private fun config(lunar: Boolean, phase: Boolean, warn: Int = 0) = Events.Config().apply {
        hourOn = false; halfOn = false; lunarOn = lunar; phaseOn = phase; warnMin = warn; zone = "UTC"
    }

    @Test fun astroPublicCalls() {
        val jd = Astro.jd(newMoon)
        // jd and ms round-trip this epoch millisecond exactly.
        assertEquals(newMoon, Astro.ms(jd))
        val ms = Astro.moonSun(jd)
        assertEquals(ms[3], ms[0], 1.0)                                    // moon beside the sun
        assertEquals(0.0, Astro.moonSun(Astro.jd(ms("2024-03-20T03:06:00Z")))[3], 0.1)   // equinox
        assertTrue(Astro.illumination(jd)[0] < 0.01)
        assertTrue(Astro.illumination(Astro.jd(fullMoon))[0] > 0.99)
        // eclipse: high over Dallas at noon, far below at the antipode
        assertEquals(65.0, Astro.moonAltitudeAboveRise(jd, 32.78, -96.8), 2.0)
        assertTrue(Astro.moonAltitudeAboveRise(jd, -32.78, 83.2) < -60)
        // k indexes the new moon before the full moon, so phases k and k + 0.5 are that new moon
        // and full moon.
        val k = Astro.newMoonIndexAtOrBefore(Astro.jd(fullMoon))
        near(newMoon, Astro.ms(Astro.phaseJD(k.toDouble())))
        near(fullMoon, Astro.ms(Astro.phaseJD(k + 0.5)))
    }

    @Test fun phasesAlternate() {
        var p = LunarCalendar.nextPhase(ms("2024-04-01T00:00:00Z"))
        near(newMoon, p[0]); assertEquals(0L, p[1])
        p = LunarCalendar.nextPhase(p[0])
        near(fullMoon, p[0]); assertEquals(1L, p[1])
        // Each later phase is strictly later and flips between 0 and 1.
        repeat(6) { val q = LunarCalendar.nextPhase(p[0]); assertTrue(q[0] > p[0]); assertEquals(1 - p[1], q[1]); p = q }
    }

    @Test fun daysStartAtNewMoonThenMoonrises() {
        // Starting a minute before the new moon makes the new moon itself the first start,
        // numbered 1.
        val starts = LunarCalendar.upcomingStarts(newMoon - 60_000, 55.75, 37.62, 12)
        near(newMoon, starts[0][0]); assertEquals(1L, starts[0][1])
        for (i in 1 until starts.size) {
            val t = starts[i][0]
            assertEquals(i + 1L, starts[i][1])
            // A minute before each later start the moon is below its rising altitude and a minute
            // after above it, so each start is a moonrise.
            assertTrue(Astro.moonAltitudeAboveRise(Astro.jd(t - 60_000), 55.75, 37.62) < 0)
            assertTrue(Astro.moonAltitudeAboveRise(Astro.jd(t + 60_000), 55.75, 37.62) > 0)
        }
        // taken from mid-month, a start carries the number counted from the new moon
        val mid = LunarCalendar.upcomingStarts(starts[6][0], 55.75, 37.62, 1)[0]
        // Asking from exactly start 6 returns start 7, since results are strictly after fromMs,
        // and it keeps the number 8.
        assertEquals(starts[7].toList(), mid.toList())
    }

    @Test fun lunarDayStartWarningAndPhase() {
        val now = ms("2024-04-10T12:00:00Z")
        val start = LunarCalendar.upcomingStarts(now + 15_000, 55.7558, 37.6173, 1)[0]
        var p = Events.next(now, config(true, false))
        // With no warning minutes the event is the start itself, named lunar:N.
        assertEquals(start[0], p.at); assertEquals(listOf("lunar:${start[1]}"), p.events)
        p = Events.next(now, config(true, false, 5))
        // warnMin 5 moves the event 300_000 ms earlier and names it warn:N:5.
        assertEquals(start[0] - 300_000, p.at); assertEquals(listOf("warn:${start[1]}:5"), p.events)
        p = Events.next(now, config(false, true))
        near(fullMoon, p.at); assertEquals(listOf("full"), p.events)
    }

    @Test fun eventsWithinAMinuteGoTogetherInOrder() {
        // day 1 starts at the new moon itself: both are announced at once, lunar day first
        val p = Events.next(newMoon - 3_600_000, config(true, true))
        near(newMoon, p.at)
        assertEquals(listOf("lunar:1", "new"), p.events)
    }

    @Test fun quietHoursPlanNothingInside() {
        val c = config(false, false).apply { hourOn = true; halfOn = true; quietOn = true; qs = 23; qe = 7 }
        val p = Events.next(ms("2024-04-10T22:50:00Z"), c)
        // From 22:50 with quiet hours 23 to 7, hour 23 and every half-hour inside are skipped, so
        // hour 7 the next morning comes first.
        assertEquals(ms("2024-04-11T07:00:00Z"), p.at); assertEquals(listOf("hour:7"), p.events)
        c.qs = 0; c.qe = 0                                         // equal hours: no quiet time
        // With no quiet time the 23:00 hour comes next.
        assertEquals(ms("2024-04-10T23:00:00Z"), Events.next(ms("2024-04-10T22:50:00Z"), c).at)
    }
}
