/*
 * Handles the three broadcasts that Scheduler arms. FIRE turns the event names carried in the
 * intent into phrases, plays the chosen chime and then speaks the phrases, keeping the broadcast
 * open with goAsync until speech ends. WAKE starts a looping alarm sound, and OFF stops it and
 * saves alarmOn as false. Every branch calls Scheduler.schedule, and WAKE and OFF also refresh the
 * alarm notification from the settings then in effect.
 */
package com.valrefen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// принимает события Scheduler: FIRE — сигнал и речь, WAKE — будильник, OFF — выключить его
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            Scheduler.ACTION_FIRE -> fire(c, i)
            Scheduler.ACTION_WAKE -> {
                val s = Prefs.load(c)
                ring(c.applicationContext, s)
                Scheduler.schedule(c)
                Scheduler.showAlarmNote(c, s)
            }
            Scheduler.ACTION_OFF -> {
                // ringing lives in the companion object, so the OFF broadcast, delivered to a new
                // receiver instance, can release the player that an earlier WAKE started in the
                // same process.
                ringing?.release()
                ringing = null
                // put returns the same object, so s already holds alarmOn false both for saving
                // and for the notification refresh.
                val s = Prefs.load(c).put("alarmOn", false)
                Prefs.save(c, s)
                Scheduler.schedule(c)
                Scheduler.showAlarmNote(c, s)
            }
        }
    }

    private fun fire(c: Context, i: Intent) {
        try {
            val s = Prefs.load(c)
            val names = JSONArray(i.getStringExtra(Scheduler.EXTRA_EVENTS) ?: "[]")
            val texts = phrases(s, List(names.length()) { names.getString(it) })
            // goAsync lets onReceive return while sound and speech go on; pending.finish is
            // reached only through the done callback of say.
            val pending = goAsync()
            val speak = { say(c, Prefs.lang(s), texts) { pending.finish() } }
            val chime = MediaPlayer.create(c.applicationContext, Prefs.sound(c, s, "chime", Prefs.CHIMES))
            // A null player means the chime could not be prepared, so speech starts at once;
            // otherwise the player is released and speech starts when it completes.
            if (chime == null) speak() else {
                chime.setOnCompletionListener { it.release(); speak() }
                chime.start()
            }
        } finally {
            Scheduler.schedule(c)             // следующее событие, что бы ни случилось со звуком
        }
    }

    companion object {
        private var ringing: MediaPlayer? = null

        private fun ring(c: Context, s: JSONObject) {
            ringing?.release()
            val alarm = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            // create returns null when the sound cannot be prepared, which leaves ringing null and
            // skips apply; USAGE_ALARM plays it as alarm audio.
            ringing = MediaPlayer.create(c, Prefs.sound(c, s, "alarmSound", Prefs.ALARMS), alarm,
                c.getSystemService(AudioManager::class.java).generateAudioSessionId())
                ?.apply { isLooping = true; start() }
        }

        // имена событий Events (hour:H, half:H, lunar:L, warn:L:M, full, new) → фразы на языке настроек
        fun phrases(s: JSONObject, events: List<String>): List<String> {
            val lang = Prefs.lang(s)
            val h12 = s.optBoolean("h12", false)
            return events.map { e ->
                val p = e.split(":")
                // For example, warn:3:10 splits into warn, 3 and 10 and gives lunarWarn(lang, 3,
                // 10); any name not matched above, such as full or new, goes to phase, with true
                // only for full.
                when (p[0]) {
                    "hour" -> Phrases.hour(lang, p[1].toInt(), 0, h12)
                    "half" -> Phrases.hour(lang, p[1].toInt(), 30, h12)
                    "lunar" -> Phrases.lunarStart(lang, p[1].toInt())
                    "warn" -> Phrases.lunarWarn(lang, p[1].toInt(), p[2].toInt())
                    else -> Phrases.phase(lang, e == "full")
                }
            }
        }

        // говорит тексты по порядку, потом вызывает done — и когда речь не удалась
        fun say(c: Context, lang: String, texts: List<String>, done: () -> Unit) {
            // lateinit is needed because the init callback refers to tts, which is assigned only
            // after the constructor returns.
            lateinit var tts: TextToSpeech
            // over makes end run once, since onError, a failed speak and the last onDone can each
            // call it.
            var over = false
            val end = { if (!over) { over = true; tts.shutdown(); done() } }
            // Init failure and an empty list both go straight to end, so done, and with it the
            // pending broadcast in fire, still finishes.
            tts = TextToSpeech(c.applicationContext) { st ->
                if (st != TextToSpeech.SUCCESS || texts.isEmpty()) end() else {
                    tts.language = Locale.forLanguageTag(lang)
                    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String) {}
                        // Utterance ids are list indices as strings, so with three texts speech
                        // ends on id 2; QUEUE_ADD keeps them in order.
                        override fun onDone(id: String) { if (id == "${texts.size - 1}") end() }
                        @Deprecated("Deprecated in Java")
                        override fun onError(id: String) = end()
                    })
                    texts.forEachIndexed { n, t ->
                        if (tts.speak(t, TextToSpeech.QUEUE_ADD, null, "$n") == TextToSpeech.ERROR) end()
                    }
                }
            }
        }
    }
}
