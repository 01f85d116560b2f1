/*
 * Keeps all settings as one JSON string in a private SharedPreferences file and derives typed
 * values from it. load returns a new object each time, so a caller edits its own copy and must
 * hand it to save. config overlays the stored keys on the Events.Config defaults.
 */
package com.valrefen.app

import android.content.Context
import java.time.ZoneId
import org.json.JSONObject

// настройки: один JSON в SharedPreferences приложения
object Prefs {
    private const val FILE = "settings"
    private const val KEY = "json"

    // звуки из res/raw по префиксу: snd_ — сигнал часа, al_ — будильник
    val CHIMES = sounds("snd_")
    val ALARMS = sounds("al_")

    /**
     * Sound names come from the generated R.raw fields by prefix, sorted by name, so the first one
     * is the default in sound.
     */
    private fun sounds(prefix: String) =
        R.raw::class.java.fields.map { it.name }.filter { it.startsWith(prefix) }.sorted()

    fun load(c: Context) =
        JSONObject(c.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY, null) ?: "{}")

    /**
     * apply writes in the background, but a later load in the same process already sees the new
     * value.
     */
    fun save(c: Context, s: JSONObject) =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY, s.toString()).apply()

    fun config(s: JSONObject) = Events.Config().apply {
        hourOn = s.optBoolean("hourOn", hourOn)
        halfOn = s.optBoolean("halfOn", halfOn)
        lunarOn = s.optBoolean("lunarOn", lunarOn)
        phaseOn = s.optBoolean("phaseOn", phaseOn)
        quietOn = s.optBoolean("quietOn", quietOn)
        warnMin = s.optInt("warnMin", warnMin)
        qs = s.optInt("qs", qs)
        qe = s.optInt("qe", qe)
        lat = s.optDouble("lat", lat)
        lon = s.optDouble("lon", lon)
        zone = ZoneId.systemDefault().id      // час произносится местный
    }

    fun lang(s: JSONObject): String = s.optString("lang", "ru")

    // id звука из настройки key (имя из names, по умолчанию первое)
    fun sound(c: Context, s: JSONObject, key: String, names: List<String>) =
        c.resources.getIdentifier(s.optString(key, names[0]), "raw", c.packageName)
}
