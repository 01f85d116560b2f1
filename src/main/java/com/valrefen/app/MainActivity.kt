/*
 * Builds the settings screen in code from three ordered maps of setting key to label, one per
 * widget kind, and fills each widget from the saved JSON or from the defaults of Events.Config.
 * Save reads every widget back by its key into the JSON, stores it and calls arm. arm reschedules
 * through Scheduler and shows the next planned event as phrases. The voice button speaks a sample
 * in the language currently selected, even before it is saved.
 */
package com.valrefen.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

// экран настроек: правка и сохранение, ближайшее событие, проба голоса
class MainActivity : Activity() {
    /**
     * Linked maps keep insertion order, which is the order the widgets appear on screen; tests
     * pick EditTexts by position, so reordering fields shifts them.
     */
    private val checks = linkedMapOf("hourOn" to "Объявлять каждый час", "halfOn" to "Объявлять полчаса",
        "lunarOn" to "Начало лунного дня", "phaseOn" to "Новолуние и полнолуние",
        "quietOn" to "Тихие часы", "h12" to "12-часовой формат", "alarmOn" to "Будильник")
    private val fields = linkedMapOf("warnMin" to "Предупреждать о лунном дне за, минут",
        "qs" to "Тихие часы с (час)", "qe" to "Тихие часы до (час)", "lat" to "Широта", "lon" to "Долгота",
        "alarmTime" to "Время будильника (ЧЧ:ММ)")
    private val choices = linkedMapOf("lang" to ("Язык" to Phrases.LANGS.toList()),
        "chime" to ("Звук часов" to Prefs.CHIMES), "alarmSound" to ("Звук будильника" to Prefs.ALARMS))
    /**
     * Each widget is kept under its setting key, and save casts it back to the type that its map
     * implies.
     */
    private val views = HashMap<String, View>()
    private lateinit var next: TextView

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val s = Prefs.load(this)
        // cfg supplies defaults: value reads, by reflection, the public Config field named like
        // the key, and gives null when there is no such field.
        val cfg = Prefs.config(s)
        // сохранённое значение, иначе значение по умолчанию из Events.Config
        fun value(k: String) = s.opt(k) ?: runCatching { Events.Config::class.java.getField(k).get(cfg) }.getOrNull()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 16) }
        for ((k, label) in checks)
            // Only a stored or default true checks the box; a missing value leaves it unchecked.
            box.addView(CheckBox(this).apply { text = label; isChecked = value(k) == true }.also { views[k] = it })
        for ((k, label) in fields) {
            box.addView(TextView(this).apply { text = label })
            box.addView(EditText(this).apply {
                // A key with neither a saved value nor a Config field shows 07:00, which fits
                // alarmTime.
                setText((value(k) ?: "07:00").toString())
                // alarmTime gets a time keyboard; the others accept signed decimals, though save
                // parses every one but lat and lon as an integer.
                inputType = if (k == "alarmTime") InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
                    else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }.also { views[k] = it })
        }
        for ((k, c) in choices) {
            box.addView(TextView(this).apply { text = c.first })
            box.addView(Spinner(this).apply {
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, c.second)
                // indexOf gives -1 for a missing or unknown value, and maxOf then falls back to
                // the first item.
                setSelection(maxOf(0, c.second.indexOf(value(k))))
            }.also { views[k] = it })
        }
        box.addView(Button(this).apply { text = "Сохранить"; setOnClickListener { save() } })
        box.addView(Button(this).apply { text = "Проверить голос"; setOnClickListener { sample() } })
        next = TextView(this).also { box.addView(it) }
        setContentView(ScrollView(this).apply { addView(box) })
        val note = Manifest.permission.POST_NOTIFICATIONS
        // спрашивает один раз: после отказа система показывает пояснение, и больше не просим
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(note) != PackageManager.PERMISSION_GRANTED
            && !shouldShowRequestPermissionRationale(note)) requestPermissions(arrayOf(note), 1)
        arm(s)
    }

    private fun save() {
        val s = Prefs.load(this)
        for (k in checks.keys) s.put(k, (views[k] as CheckBox).isChecked)
        for (k in fields.keys) {
            // пустое или неразборчивое число оставляет прежнее значение
            val t = (views[k] as EditText).text.toString().trim()
            // alarmTime is stored as typed, even when empty; lat and lon must parse as doubles and
            // every other field as an integer.
            when (k) {
                "alarmTime" -> s.put(k, t)
                "lat", "lon" -> t.toDoubleOrNull()?.let { s.put(k, it) }
                else -> t.toIntOrNull()?.let { s.put(k, it) }
            }
        }
        // selectedItem is the string from the list, such as a raw resource name for the two sound
        // keys.
        for (k in choices.keys) s.put(k, (views[k] as Spinner).selectedItem)
        Prefs.save(this, s)
        arm(s)
    }

    // ставит события и будильник, показывает ближайшее событие
    private fun arm(s: JSONObject) {
        // p is null when nothing is planned; otherwise p.at is an epoch millisecond shown in the
        // device zone and p.events are event names turned into phrases.
        val p = Scheduler.schedule(this)
        Scheduler.showAlarmNote(this, s)
        next.text = if (p == null) "Ничего не запланировано" else "Далее " +
            DateTimeFormatter.ofPattern("dd.MM HH:mm").format(Instant.ofEpochMilli(p.at).atZone(ZoneId.systemDefault())) +
            ": " + AlarmReceiver.phrases(s, p.events).joinToString("; ")
    }

    private fun sample() {
        // The spinner's current choice is used rather than the saved lang, and the empty callback
        // means nothing follows the sample.
        val lang = (views["lang"] as Spinner).selectedItem as String
        AlarmReceiver.say(this, lang, listOf(Phrases.sample(lang))) {}
    }
}
