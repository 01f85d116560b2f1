/*
 * Computes approximate ecliptic positions of the Moon and Sun for a Julian day from mean orbital
 * elements, a Kepler solution and periodic perturbation terms, and times lunar phases from a
 * series in the lunation index k. moonSun is the shared core: moonAltitudeAboveRise and
 * illumination both start from its result. newMoonIndexAtOrBefore brackets a date by calling
 * phaseJD repeatedly. ms and jd convert between Julian days and Unix epoch milliseconds, with the
 * Unix epoch at JD 2440587.5.
 */
package com.valrefen.app;

/**
 * Approximate lunar and solar positions and lunar phase times.
 * Positions and phases work in Julian days; ms/jd convert to and from epoch milliseconds.
 */
public final class Astro {
    private Astro() {}

    static final double DEG = Math.PI / 180.0;
    static final double DELTA_T = 0.0007986111111111112;   // days

    static double sind(double x) { return Math.sin(x * DEG); }
    static double cosd(double x) { return Math.cos(x * DEG); }
    static double atan2d(double y, double x) { return Math.atan2(y, x) / DEG; }

    /** Solves Kepler's equation; mean anomaly and result in degrees. */
    private static double kepler(double M, double e) {
        double eDeg = 57.29577951308232 * e; // eccentricity expressed in degrees
        double E = M + eDeg * sind(M) * (1 + e * cosd(M));
        for (int i = 0; i < 6; i++) {
            double next = E - (E - eDeg * sind(E) - M) / (1 - e * cosd(E));
            if (Math.abs(next - E) < 1e-7) {
                E = next;
                break;
            }
            E = next;
        }
        return E;
    }

    /** Moon ecl.lon/lat, distance (Earth radii), Sun ecl.lon. */
    public static double[] moonSun(double jd) {
        // Days counted from JD 2451543.5, shifted by DELTA_T. The result is {moon longitude in
        // [0,360), moon latitude, moon distance in Earth radii, sun longitude}, with all angles in
        // degrees.
        double d = jd - 2451543.5 + DELTA_T;
        // sun
        double wS = 282.9404 + 4.70935e-5 * d;
        double e = 0.016709 - 1.151e-9 * d, Ms = norm(356.0470 + 0.9856002585 * d);
        double E = kepler(Ms, e);
        // The Sun's true anomaly comes from its eccentric anomaly. Adding the perihelion argument
        // wS gives its ecliptic longitude.
        double vS = atan2d(Math.sqrt(1 - e * e) * sind(E), cosd(E) - e);
        double lonSun = norm(vS + wS);
        // moon
        double N = norm(125.1228 - 0.0529538083 * d), i = 5.1454;
        double w = norm(318.0634 + 0.1643573223 * d), Mm = norm(115.3654 + 13.0649929509 * d);
        double a = 60.2666, ecc = 0.0549;
        double Em = kepler(Mm, ecc);
        // Moon position in its orbital plane, in Earth radii with a = 60.2666. It is then rotated
        // by node N, inclination i and argument w into ecliptic x/y/z.
        double xv = a * (cosd(Em) - ecc);
        double yv = a * Math.sqrt(1 - ecc * ecc) * sind(Em);
        double vm = atan2d(yv, xv);
        double r = Math.sqrt(xv * xv + yv * yv);
        double xh = r * (cosd(N) * cosd(vm + w) - sind(N) * sind(vm + w) * cosd(i));
        double yh = r * (sind(N) * cosd(vm + w) + cosd(N) * sind(vm + w) * cosd(i));
        double zh = r * sind(vm + w) * sind(i);
        double lat = atan2d(zh, Math.sqrt(xh * xh + yh * yh));
        double lon = atan2d(yh, xh);

        // Lm is the Moon's mean longitude, Dm the mean elongation from the Sun and Fm the argument
        // of latitude. The perturbation sums below are in degrees, apart from r, which is in Earth
        // radii.
        double Lm = w + Mm + N;
        double Dm = Lm - (wS + Ms);
        double Fm = Lm - N;
        lon += -1.274 * sind(Mm - 2 * Dm) + 0.658 * sind(2 * Dm)
                - 0.186 * sind(Ms) - 0.059 * sind(2 * Mm - 2 * Dm)
                - 0.057 * sind(Mm - 2 * Dm + Ms) + 0.053 * sind(Mm + 2 * Dm)
                + 0.046 * sind(2 * Dm - Ms) + 0.041 * sind(Mm - Ms)
                - 0.035 * sind(Dm) - 0.031 * sind(Mm + Ms)
                - 0.015 * sind(2 * Fm - 2 * Dm) + 0.011 * sind(Mm - 4 * Dm);
        lat += -0.173 * sind(Fm - 2 * Dm) - 0.055 * sind(Mm - Fm - 2 * Dm)
                - 0.046 * sind(Mm + Fm - 2 * Dm) + 0.033 * sind(Fm + 2 * Dm)
                + 0.017 * sind(2 * Mm + Fm);
        r += -0.58 * cosd(Mm - 2 * Dm) - 0.46 * cosd(2 * Dm);
        return new double[]{norm(lon), lat, r, lonSun};
    }

    /** Moon altitude relative to its rising altitude, deg. */
    public static double moonAltitudeAboveRise(double jd, double lat, double lon) {
        double[] ms = moonSun(jd);
        double lmo = ms[0], bmo = ms[1], r = ms[2];
        // Obliquity of the ecliptic, used to rotate ecliptic longitude and latitude into right
        // ascension and declination.
        double obl = 23.4393 - 3.563e-7 * (jd - 2451543.5 + DELTA_T);
        double X = cosd(lmo) * cosd(bmo);
        double Y = cosd(obl) * sind(lmo) * cosd(bmo) - sind(obl) * sind(bmo);
        double Z = sind(obl) * sind(lmo) * cosd(bmo) + cosd(obl) * sind(bmo);
        double ra = norm(atan2d(Y, X));
        double dec = atan2d(Z, Math.sqrt(X * X + Y * Y));
        double D = jd - 2451545.0;
        // Sidereal angle from days since JD 2451545.0. The hour angle H adds lon, so east
        // longitudes are positive.
        double gst = norm(280.46061837 + 360.98564736629 * D);
        double H = norm(gst + lon - ra);
        double alt = Math.asin(sind(lat) * sind(dec) + cosd(lat) * cosd(dec) * cosd(H)) / DEG;
        // Horizontal parallax from distance: r ≈ 60 gives hp ≈ 0.955°, so the subtracted offset is
        // about 0.695 - 0.567 ≈ 0.128°. A zero result therefore marks the rise/set altitude.
        double hp = Math.asin(1 / r) / DEG;
        return alt - (0.7275 * hp - 0.5667); // parallax corr - refraction
    }

    /** illumination [0..1], waxing(0/1), elongation in degrees. */
    public static double[] illumination(double jd) {
        double[] ms = moonSun(jd);
        // psi is the Moon-minus-Sun longitude in [0,360). Multiplying its cosine by cos(latitude)
        // gives the cosine of the true elongation. With psi = 90 and latitude 0, illum = 0.5.
        double psi = norm(ms[0] - ms[3]);
        double cosPsi = cosd(ms[1]) * cosd(psi);
        double illum = (1 - cosPsi) / 2.0;
        // The clamp keeps acos in its domain when rounding pushes cosPsi just past ±1. The result
        // lies in [0,180].
        double ageDeg = Math.acos(Math.max(-1.0, Math.min(1.0, cosPsi))) / DEG;
        // waxing if ascending (phase < 180). psi < 180 -> waxing.
        double waxing = (psi < 180.0) ? 1.0 : 0.0;
        return new double[]{illum, waxing, ageDeg};
    }

    /** Julian day of lunar phase k (integer k: new moon, k + 0.5: full moon). */
    public static double phaseJD(double k) {
        // T is in units of 1236.85 lunations, i.e. centuries. jde is the mean phase time, and the
        // corrections below adjust it.
        double T = k / 1236.85, T2 = T * T, T3 = T2 * T, T4 = T3 * T;
        double jde = 2451550.09766 + 29.530588861 * k
                + 0.00015437 * T2 - 0.000000150 * T3 + 0.00000000073 * T4;
        // E scales the terms that depend on the Sun's mean anomaly M. Mp, F and Om are the Moon's
        // mean anomaly, argument of latitude and node, normalized to [0,360).
        double E = 1 - 0.002516 * T - 0.0000074 * T2;
        double M = norm(2.5534 + 29.10535670 * k - 0.0000014 * T2 - 0.00000011 * T3);
        double Mp = norm(201.5643 + 385.81693528 * k + 0.0107582 * T2 + 0.00001238 * T3 - 0.000000058 * T4);
        double F = norm(160.7108 + 390.67050284 * k - 0.0016118 * T2 - 0.00000227 * T3 + 0.000000011 * T4);
        double Om = norm(124.7746 - 1.56375588 * k + 0.0020672 * T2 + 0.00000215 * T3);
        double corr;
        // Only k with a fractional part of 0.5, within 1e-6, takes the full-moon coefficients. Any
        // other k, quarters included, uses the new-moon series.
        if (Math.abs(k - Math.floor(k) - 0.5) < 1e-6) { // Full moon
            corr = -0.40614 * sind(Mp) + 0.17302 * E * sind(M) + 0.01614 * sind(2 * Mp)
                    + 0.01043 * sind(2 * F) + 0.00734 * E * sind(Mp - M)
                    - 0.00515 * E * sind(Mp + M) + 0.00209 * E * E * sind(2 * M)
                    - 0.00111 * sind(Mp - 2 * F) - 0.00057 * sind(Mp + 2 * F)
                    + 0.00056 * E * sind(2 * Mp + M) - 0.00042 * sind(3 * Mp)
                    + 0.00042 * E * sind(M + 2 * F) + 0.00038 * E * sind(M - 2 * F)
                    - 0.00024 * E * sind(2 * Mp - M) - 0.00017 * sind(Om)
                    - 0.00007 * sind(Mp + 2 * M) + 0.00004 * sind(2 * Mp - 2 * F)
                    + 0.00004 * sind(3 * M) + 0.00003 * sind(Mp + M - 2 * F)
                    + 0.00003 * sind(2 * Mp + 2 * F) - 0.00003 * sind(Mp + M + 2 * F)
                    + 0.00003 * sind(Mp - M + 2 * F) - 0.00002 * sind(Mp - M - 2 * F)
                    - 0.00002 * sind(3 * Mp + M) + 0.00002 * sind(4 * Mp);
        } else {
            corr = -0.40720 * sind(Mp) + 0.17241 * E * sind(M) + 0.01608 * sind(2 * Mp)
                    + 0.01039 * sind(2 * F) + 0.00739 * E * sind(Mp - M)
                    - 0.00514 * E * sind(Mp + M) + 0.00208 * E * E * sind(2 * M)
                    - 0.00111 * sind(Mp - 2 * F) - 0.00057 * sind(Mp + 2 * F)
                    + 0.00056 * E * sind(2 * Mp + M) - 0.00042 * sind(3 * Mp)
                    + 0.00042 * E * sind(M + 2 * F) + 0.00038 * E * sind(M - 2 * F)
                    - 0.00024 * E * sind(2 * Mp - M) - 0.00017 * sind(Om)
                    - 0.00007 * sind(Mp + 2 * M) + 0.00004 * sind(2 * Mp - 2 * F)
                    + 0.00004 * sind(3 * M) + 0.00003 * sind(Mp + M - 2 * F)
                    + 0.00003 * sind(2 * Mp + 2 * F) - 0.00003 * sind(Mp + M + 2 * F)
                    + 0.00003 * sind(Mp - M + 2 * F) - 0.00002 * sind(Mp - M - 2 * F)
                    - 0.00002 * sind(3 * Mp + M) + 0.00002 * sind(4 * Mp);
        }
        // planetary arguments A1..A14
        double[] A = {299.77 + 0.107408 * k - 0.009173 * T2,
                251.88 + 0.016321 * k, 251.83 + 26.651886 * k,
                349.42 + 36.412478 * k, 84.66 + 18.206239 * k,
                141.74 + 53.303771 * k, 207.14 + 2.453732 * k,
                154.84 + 7.306860 * k, 34.52 + 27.261239 * k,
                207.19 + 0.121824 * k, 291.34 + 1.844379 * k,
                161.72 + 24.198154 * k, 239.56 + 25.513099 * k,
                331.55 + 3.592518 * k};
        double[] B = {0.000325, 0.000165, 0.000164, 0.000126, 0.000110,
                0.000062, 0.000060, 0.000056, 0.000047, 0.000042,
                0.000040, 0.000037, 0.000035, 0.000023};
        // Adds the 14 planetary terms B[n]·sin(A[n]). Every A[n] is in degrees and depends on k,
        // and A[0] also on T2.
        for (int n = 0; n < A.length; n++) corr += B[n] * sind(A[n]);
        // Subtracts the same DELTA_T that moonSun adds.
        return jde + corr - DELTA_T;
    }

    /** index k of the new moon at or before jd. */
    public static long newMoonIndexAtOrBefore(double jd) {
        // A first guess from the mean lunation length. The two loops then correct it, since the
        // periodic terms can move a phase off the mean. The result satisfies phaseJD(k) <= jd <
        // phaseJD(k+1).
        long k = (long) Math.floor((jd - 2451550.09766) / 29.530588861);
        while (phaseJD(k) > jd) k--;
        while (phaseJD(k + 1) <= jd) k++;
        return k;
    }

    /**
     * Example: jd 2440588.5 gives 86400000, one day after the Unix epoch.
     */
    public static long ms(double jd) { return Math.round((jd - 2440587.5) * 86400000L); }
    public static double jd(long ms) { return ms / 86400000.0 + 2440587.5; }

    /** Normalizes an angle to [0, 360). */
    static double norm(double x) {
        // Java % keeps the sign of x, so negatives are shifted up: norm(-30) = 330 and norm(725) =
        // 5.
        double r = x % 360.0;
        return r < 0.0 ? r + 360.0 : r;
    }
}
