/*
 * Finds the next moment to chime. It collects candidate times from up to three sources
 * (hour/half-hour marks, lunar-day starts with optional warnings, and lunar phases), and each
 * source skips times inside quiet hours. The earliest candidate fixes the fire time, and every
 * candidate within 60 s of it is bundled into one Plan in priority order. Config is read only, and
 * next returns null when no source yields a candidate.
 */
package com.valrefen.app;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Picks the next event to chime from enabled settings. */
public final class Events {
    private Events() {}

    /** Chime settings. */
    public static final class Config {
        public boolean hourOn = true, halfOn = true, lunarOn = true, phaseOn = true;
        /**
         * warnMin is how many minutes before a lunar-day start the warning fires. lat and lon are
         * passed to LunarCalendar.
         */
        public boolean quietOn = false; public int warnMin = 5;
        public int qs = 23, qe = 7; // quiet hours start/end (hour of day)
        public double lat = 55.7558, lon = 37.6173; // Moscow fallback
        public String zone = "Europe/Moscow";
    }

    public static final class Plan {
        public final long at;                // fire time (epoch ms)
        public final List<String> events; // may be several events within a minute
        Plan(long at, List<String> events) { this.at = at; this.events = events; }
    }

    /**
     * Quiet hours are [qs, qe) in the configured zone and may wrap midnight. With qs = 23 and qe =
     * 7, hours 23 and 0..6 are quiet, while 7 is not. qs == qe disables quiet hours.
     */
    static boolean quiet(Config c, ZoneId z, long ms) {
        if (!c.quietOn || c.qs == c.qe) return false;
        int hour = Instant.ofEpochMilli(ms).atZone(z).getHour();
        return (c.qs < c.qe) ? (hour >= c.qs && hour < c.qe) : (hour >= c.qs || hour < c.qe);
    }

    /** Compute the next plan starting after (now + margin). */
    public static Plan next(long nowMs, Config c) {
        ZoneId z;
        // An unknown or malformed zone id falls back to the system zone instead of failing.
        try { z = ZoneId.of(c.zone); } catch (Exception e) { z = ZoneId.systemDefault(); }
        // Candidates must lie more than 15 s after nowMs, so an event due within the next 15 s is
        // not picked.
        long t0 = nowMs + 15000L;
        List<Cand> cands = new ArrayList<>();

        // hourly / half-hour
        if (c.hourOn || c.halfOn) {
            int step = 30;
            ZonedDateTime nxt = Instant.ofEpochMilli(t0).atZone(z)
                    .withSecond(0).withNano(0);
            // Rounds up to the next :30 or :00 mark: 10:17 becomes 10:30, and 10:45 becomes 11:00.
            if (nxt.getMinute() < 30) nxt = nxt.withMinute(30);
            else nxt = nxt.withMinute(0).plusHours(1);
            if (nxt.toInstant().toEpochMilli() <= t0) nxt = nxt.plusMinutes(step);
            // Walks forward in 30-minute steps for at most 100 marks (50 hours). It stops at the
            // first mark that is enabled and not quiet. If none qualifies, this source adds
            // nothing.
            for (int i = 0; i < 100; i++) {
                long ms = nxt.toInstant().toEpochMilli();
                boolean isHour = nxt.getMinute() == 0;
                if (!quiet(c, z, ms) && ((isHour && c.hourOn) || (!isHour && c.halfOn))) {
                    cands.add(new Cand(ms, (isHour ? "hour:" : "half:") + nxt.getHour(), 0));
                    break;
                }
                nxt = nxt.plusMinutes(step);
            }
        }
        // lunar day start + warning
        if (c.lunarOn) {
            // Each entry is {start epoch ms, lunar day number}.
            List<long[]> starts = LunarCalendar.upcomingStarts(t0, c.lat, c.lon, 8);
            // startTaken marks that a lunar-day start has been taken. warnTaken starts true when
            // warnings are off (warnMin ≤ 0).
            boolean startTaken = false, warnTaken = c.warnMin <= 0;
            for (long[] r : starts) {
                long start = r[0]; int day = (int) r[1];
                if (!startTaken && !quiet(c, z, start)) { cands.add(new Cand(start, "lunar:" + day, 2)); startTaken = true; }
                // The warning is taken from the first start whose warnAt is after t0 and outside
                // quiet hours. This may be a different start from the one taken above.
                if (!warnTaken) {
                    long warnAt = start - c.warnMin * 60000L;
                    if (warnAt > t0 && !quiet(c, z, warnAt)) { cands.add(new Cand(warnAt, "warn:" + day + ":" + c.warnMin, 1)); warnTaken = true; }
                }
                if (startTaken && warnTaken) break;
            }
        }
        // phases
        if (c.phaseOn) {
            long pt = t0;
            // Checks up to 4 successive phases. Moving pt 1 s past a quiet phase makes the next
            // call return the following one.
            for (int i = 0; i < 4; i++) {
                long[] ph = LunarCalendar.nextPhase(pt);
                if (!quiet(c, z, ph[0])) { cands.add(new Cand(ph[0], ph[1] == 1 ? "full" : "new", 3)); break; }
                pt = ph[0] + 1000L;
            }
        }
        if (cands.isEmpty()) return null;
        long at = Long.MAX_VALUE;
        for (Cand cand : cands) at = Math.min(at, cand.t);
        // join events within 60s window at `at`, ordered by priority
        List<Cand> group = new ArrayList<>();
        // Example: an hour chime at 12:00:00 and a lunar start at 12:00:40 fire together as hour,
        // then lunar, because order runs 0 hour/half, 1 warn, 2 lunar, 3 phase.
        for (Cand cand : cands)
            if (cand.t - at < 60000L) group.add(cand);
        group.sort(Comparator.comparingInt(cand -> cand.order));
        List<String> names = new ArrayList<>();
        for (Cand cand : group) names.add(cand.ev);
        return new Plan(at, names);
    }

    private static final class Cand {
        final long t;
        final String ev;
        final int order;

        Cand(long t, String ev, int order) { this.t = t; this.ev = ev; this.order = order; }
    }
}
