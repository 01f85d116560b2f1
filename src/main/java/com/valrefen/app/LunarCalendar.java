package com.valrefen.app;

import java.util.ArrayList;
import java.util.List;

/** Lunar day starts and new and full moons, computed from Astro. */
public final class LunarCalendar {
    private LunarCalendar() {}

    /** Step of the moonrise search: 10 minutes, in days. */
    static final double STEP = 10.0 / 1440.0;

    /** First new or full moon strictly after ms: {epoch ms, 1 full moon / 0 new moon}. */
    public static long[] nextPhase(long ms) {
        // Phase k is a new moon, k + 0.5 a full moon.
        for (double k = Astro.newMoonIndexAtOrBefore(Astro.jd(ms)); ; k += 0.5) {
            long t = Astro.ms(Astro.phaseJD(k));
            if (t > ms) return new long[]{t, k == Math.floor(k) ? 0 : 1};
        }
    }

    /**
     * The next n lunar day starts strictly after fromMs, each {epoch ms, lunar day number}. Day 1
     * starts at the new moon, each later day at a moonrise at lat/lon (east longitude positive).
     */
    public static List<long[]> upcomingStarts(long fromMs, double lat, double lon, int n) {
        List<long[]> out = new ArrayList<>();
        // Each month is counted from its new moon, so a start found mid-month carries its number.
        for (long k = Astro.newMoonIndexAtOrBefore(Astro.jd(fromMs)); out.size() < n; k++) {
            double t = Astro.phaseJD(k), end = Astro.phaseJD(k + 1);
            int day = 1;
            add(out, fromMs, t, day);
            double alt = Astro.moonAltitudeAboveRise(t, lat, lon);
            while (t < end && out.size() < n) {
                double u = Math.min(t + STEP, end);
                double next = Astro.moonAltitudeAboveRise(u, lat, lon);
                if (alt < 0 && next >= 0) add(out, fromMs, rise(t, u, lat, lon), ++day);
                t = u;
                alt = next;
            }
        }
        return out;
    }

    private static void add(List<long[]> out, long fromMs, double jd, int day) {
        long ms = Astro.ms(jd);
        if (ms > fromMs) out.add(new long[]{ms, day});
    }

    /** Narrows a moonrise between lo (below) and hi (at or above) down to about a second. */
    private static double rise(double lo, double hi, double lat, double lon) {
        while (hi - lo > 1.0 / 86400.0) {
            double mid = (lo + hi) / 2;
            if (Astro.moonAltitudeAboveRise(mid, lat, lon) < 0) lo = mid;
            else hi = mid;
        }
        return hi;
    }
}
