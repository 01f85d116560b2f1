/*
 * Builds the localized spoken text for time announcements, moon phases, lunar-day starts, advance
 * warnings and a voice sample, for the language codes in LANGS. Each public method switches on the
 * code and, for any unlisted code, calls itself with "en", so the result is English. The code
 * keeps no state; every method only concatenates strings from its arguments. Russian and Ukrainian
 * pick word forms through plural, and hour adds a part-of-day word when 12-hour mode is on. A null
 * lang throws NullPointerException, because switch on a String requires a non-null value.
 */
package com.valrefen.app;

/** Фразы времени и лунных событий на 11 языках. */
public final class Phrases {
    private Phrases() {}

    /**
     * These are the codes that every switch below handles explicitly; any other code falls back to
     * English.
     */
    public static final String[] LANGS = {"ru", "uk", "en", "ar", "fr", "de", "it", "es", "ja", "zh", "ko"};

    /** Правило русского плюрализма (1/2-4/остальное). */
    static String plural(int n, String one, String few, String many) {
        // a is the last digit and b the last two, so 11 to 14 are excluded: 21 gives one, 23 gives
        // few, 13 gives many, and a negative n gives many.
        int a = n % 10, b = n % 100;
        if (a == 1 && b != 11) return one;
        if (a >= 2 && a <= 4 && (b < 12 || b > 14)) return few;
        return many;
    }

    /**
     * Maps 0 and 12 to 12 and 13 to 1; the input is expected in 0..23.
     */
    static int h12(int hour) { int x = hour % 12; return x == 0 ? 12 : x; }

    /** Фраза времени; min == 30 добавляет половину часа, h12Mode — 12-часовой формат. */
    public static String hour(String lang, int hour, int min, boolean h12Mode) {
        // Only exactly 30 minutes is spoken, so 7:15 is read the same as 7:00.
        boolean half = min == 30;
        // In 24-hour mode this holds the raw hour, so the branches below that print h12 print
        // 0..23.
        int h12 = h12Mode ? h12(hour) : hour;
        switch (lang) {
            case "ru": {
                // The form agrees with the number shown: 21 gives "час", 3 gives "часа", 12 gives
                // "часов".
                String ch = plural(h12, "час", "часа", "часов");
                String tail = half ? " 30 минут" : "";
                if (!h12Mode) return h12 + " " + ch + tail;
                // The word comes from the raw hour: 0-3 night, 4-11 morning, 12-16 day, 17-23
                // evening; 15:00 gives "3 часа дня".
                String day = hour < 4 ? "ночи" : hour < 12 ? "утра" : hour < 17 ? "дня" : "вечера";
                return h12 + " " + ch + tail + " " + day;
            }
            case "uk": {
                String ch = plural(h12, "година", "години", "годин");
                String tail = half ? " 30 хвилин" : "";
                if (!h12Mode) return h12 + " " + ch + tail;
                String day = hour < 4 ? "ночі" : hour < 12 ? "ранку" : hour < 17 ? "дня" : "вечора";
                return h12 + " " + ch + tail + " " + day;
            }
            case "en":
                // Uses the raw hour: 14:00 gives "It's 14 hundred hours" and 14:30 gives "It's
                // 14:30".
                if (!h12Mode) return "It's " + hour + (half ? ":30" : " hundred hours");
                // For 0:30 this gives "It's 12:30 a.m.".
                return "It's " + h12 + (half ? ":30 " : " ") + (hour < 12 ? "a.m." : "p.m.");
            case "ar":
                if (!h12Mode) return "الساعة " + h12 + (half ? " والنصف" : "");
                String daypart = hour < 12 ? " صباحاً" : " مساءً";
                return "الساعة " + h12 + (half ? " والنصف" : "") + daypart;
            case "fr": {
                // Singular only when the number shown is 1, so 13:00 in 12-hour mode gives "1
                // heure".
                String ch = h12 == 1 ? "heure" : "heures";
                String tail = half ? (!h12Mode ? " trente" : " et demie") : "";
                // Midnight and noon get their own words only on the hour in 12-hour mode; 12:30
                // falls through to "12 heures et demie de l'après-midi".
                if (h12Mode && !half && hour == 0) return "Il est minuit";
                if (h12Mode && !half && hour == 12) return "Il est midi";
                if (!h12Mode) return "Il est " + h12 + " " + ch + tail;
                String day = hour < 12 ? "du matin" : hour < 18 ? "de l'après-midi" : "du soir";
                return "Il est " + h12 + " " + ch + tail + " " + day;
            }
            case "de": {
                String tail = half ? " dreißig" : "";
                if (!h12Mode) return "Es ist " + h12 + " Uhr" + tail;
                // Boundaries are 5, 12 and 18: 4:00 gives "nachts" and 17:00 gives "nachmittags".
                String day = hour < 5 ? "nachts" : hour < 12 ? "morgens" : hour < 18 ? "nachmittags" : "abends";
                return "Es ist " + h12 + " Uhr" + tail + " " + day;
            }
            case "it": {
                String head;
                if (h12Mode && !half && hour == 0) return "È mezzanotte";
                if (h12Mode && !half && hour == 12) return "È mezzogiorno";
                // The singular form applies whenever the number shown is 1, which is 1:00 and, in
                // 12-hour mode, 13:00.
                head = h12 == 1 ? "È l'una" : "Sono le " + h12;
                String tail = half ? (!h12Mode ? " e trenta" : " e mezza") : "";
                if (!h12Mode) return head + tail;
                String day = hour < 5 ? "di notte" : hour < 12 ? "del mattino" : hour < 18 ? "del pomeriggio" : "di sera";
                return head + tail + " " + day;
            }
            case "es": {
                String head = h12 == 1 ? "Es la una" : "Son las " + h12;
                String tail = half ? (!h12Mode ? " y treinta" : " y media") : "";
                if (!h12Mode) return head + tail;
                // Boundaries are 6, 12 and 20, later than in the other languages.
                String day = hour < 6 ? "de la madrugada" : hour < 12 ? "de la mañana" : hour < 20 ? "de la tarde" : "de la noche";
                return head + tail + " " + day;
            }
            case "ja": {
                // Uses hour % 12 rather than h12, so noon reads "午後0時です"; in 24-hour mode the raw
                // hour is printed.
                String day = !h12Mode ? "" : (hour < 12 ? "午前" : "午後") + (hour % 12);
                return (!h12Mode ? String.valueOf(hour) : day) + "時" + (half ? "半" : "") + "です";
            }
            case "zh": {
                // Noon gets its own word, and midnight gives "凌晨12点".
                String day = !h12Mode ? "" : hour < 6 ? "凌晨" : hour < 12 ? "上午" : hour == 12 ? "中午" : hour < 18 ? "下午" : "晚上";
                return "现在是" + day + h12 + "点" + (half ? "半" : "");
            }
            case "ko": {
                String day = !h12Mode ? "" : (hour < 12 ? "오전 " : "오후 ");
                return "지금은 " + day + h12 + "시" + (half ? " 30분" : "") + "입니다";
            }
            default:
                // The recursion stops after one step because "en" has its own case.
                return hour("en", hour, min, h12Mode);
        }
    }

    /** Лунная фаза: full — полнолуние, иначе новолуние. */
    public static String phase(String lang, boolean full) {
        switch (lang) {
            case "ru": return full ? "Наступило полнолуние" : "Наступило новолуние";
            case "uk": return full ? "Настала повня" : "Настав молодик";
            case "en": return full ? "Full moon" : "New moon";
            case "ar": return full ? "اكتمل البدر" : "بدأ المحاق";
            case "fr": return full ? "C'est la pleine lune" : "C'est la nouvelle lune";
            case "de": return full ? "Es ist Vollmond" : "Es ist Neumond";
            case "it": return full ? "È luna piena" : "È luna nuova";
            case "es": return full ? "Es luna llena" : "Es luna nueva";
            case "ja": return full ? "満月です" : "新月です";
            case "zh": return full ? "满月了" : "新月了";
            case "ko": return full ? "보름달입니다" : "신월입니다";
            default: return phase("en", full);
        }
    }

    /** Начало лунного дня d. */
    public static String lunarStart(String lang, int d) {
        switch (lang) {
            case "ru": return "Начался " + d + "-й лунный день";
            case "uk": return "Почався " + d + "-й місячний день";
            case "en": return "Lunar day " + d + " has begun";
            case "ar": return "بدأ اليوم القمري " + d;
            // The French ordinal suffix is "er" only for day 1: "1er" but "2e".
            case "fr": return "Le " + d + (d == 1 ? "er" : "e") + " jour lunaire commence";
            case "de": return "Der " + d + ". Mondtag beginnt";
            case "it": return "Inizia il " + d + "° giorno lunare";
            case "es": return "Comienza el día lunar " + d;
            case "ja": return "第" + d + "太陰日が始まりました";
            case "zh": return "第" + d + "个太阴日开始了";
            case "ko": return "제" + d + " 태음일이 시작되었습니다";
            default: return lunarStart("en", d);
        }
    }

    /** Предупреждение: через m минут начнётся лунный день d. */
    public static String lunarWarn(String lang, int d, int m) {
        switch (lang) {
            // The minute noun agrees with m: 1 and 21 give "минуту", 3 gives "минуты", 5 gives
            // "минут".
            case "ru": return "Через " + m + " " + plural(m, "минуту", "минуты", "минут")
                    + " начнётся " + d + "-й лунный день";
            case "uk": return "Через " + m + " " + plural(m, "хвилину", "хвилини", "хвилин")
                    + " почнеться " + d + "-й місячний день";
            case "en": return "In " + m + " minutes, lunar day " + d + " begins";
            // Picks between two noun forms by whether m exceeds 10, so 5 and 15 use different
            // forms.
            case "ar": return "بعد " + m + (m > 10 ? " دقيقة" : " دقائق")
                    + " يبدأ اليوم القمري " + d;
            // Uses the same "er"/"e" ordinal rule as lunarStart.
            case "fr": return "Dans " + m + " minutes commence le " + d
                    + (d == 1 ? "er" : "e") + " jour lunaire";
            case "de": return "In " + m + " Minuten beginnt der " + d + ". Mondtag";
            case "it": return "Tra " + m + " minuti inizia il " + d + "° giorno lunare";
            case "es": return "En " + m + " minutos comienza el día lunar " + d;
            case "ja": return m + "分後に第" + d + "太陰日が始まります";
            case "zh": return m + "分钟后第" + d + "个太阴日开始";
            case "ko": return m + "분 후 제" + d + " 태음일이 시작됩니다";
            default: return lunarWarn("en", d, m);
        }
    }

    /** Образец фразы для проверки голоса. */
    public static String sample(String lang) {
        // The text is spoken so the user can hear the selected voice; unlisted codes get the
        // English text.
        switch (lang) {
            case "ru": return "Привет! Так я буду говорить время";
            case "uk": return "Привіт! Так я казатиму час";
            case "en": return "Hello! This is how I'll tell the time";
            case "ar": return "مرحباً! هذا صوتي";
            case "fr": return "Bonjour ! Voici ma voix";
            case "de": return "Hallo! So klingt meine Stimme";
            case "it": return "Ciao! Questa è la mia voce";
            case "es": return "¡Hola! Así suena mi voz";
            case "ja": return "こんにちは。この声でお知らせします";
            case "zh": return "你好！我会用这个声音报时";
            case "ko": return "안녕하세요! 이 목소리로 알려 드릴게요";
            default: return sample("en");
        }
    }
}
