/*
 * Robolectric tests that drive the settings screen, the receiver and Prefs through shadows of
 * AlarmManager, NotificationManager, MediaPlayer and TextToSpeech. Helpers find armed alarms by
 * their intent's action, read notification 11, make a raw sound playable while collecting created
 * players, and finish speech initialization by hand. Each test saves its own settings or builds
 * the screen, fires what the alarm shadow recorded, then checks sounds, spoken texts, the stored
 * JSON and what is armed next.
 */
package com.valrefen.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaPlayer
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val c = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(c.getSystemService(AlarmManager::class.java))
    private val note get() = shadowOf(c.getSystemService(NotificationManager::class.java)).getNotification(11)
    /**
     * Scheduled alarms are filtered by the action of their PendingIntent, so each count below is
     * per broadcast kind.
     */
    private fun armed(action: String) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The test calls onInit with SUCCESS itself and then idles the main looper, so the queued
     * utterances are recorded.
     */
    private fun speech() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).also {
        it.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
    }

    private val players = mutableListOf<MediaPlayer>()
    private fun playable(id: Int) {
        // MediaInfo(1000, 0) gives the resource a one second duration, so create succeeds and
        // completion comes after a second of looper time; the listener records every player made.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.valrefen.app/$id"), ShadowMediaPlayer.MediaInfo(1000, 0))
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
    }

    /**
     * setup takes the activity through onCreate, so the widgets exist and arm has already run.
     */
    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .findViewById<ViewGroup>(android.R.id.content)
    private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap {
        val v = getChildAt(it)
        (if (type.isInstance(v)) listOf(type.cast(v)) else listOf()) + (if (v is ViewGroup) v.all(type) else listOf())
    }
    private fun ViewGroup.press(label: String) = all(Button::class.java).single { it.text == label }.performClick()

    @Test fun savingStoresSettingsAndArmsEventsAndAlarm() {
        Prefs.save(c, JSONObject().put("lat", 10.5))
        val root = screen()
        root.all(CheckBox::class.java).single { it.text == "Будильник" }.isChecked = true
        // EditTexts follow the fields map order: 0 is warnMin, 3 is lat and 5 is alarmTime;
        // Spinner 0 is lang.
        val fields = root.all(EditText::class.java)
        fields[0].setText("10")
        fields[3].setText("")                                         // lat: keeps 10.5
        fields[5].setText("06:45")
        root.all(Spinner::class.java)[0].setSelection(Phrases.LANGS.indexOf("en"))
        root.press("Сохранить")
        val s = Prefs.load(c)
        assertEquals(10, s.getInt("warnMin"))
        assertEquals(10.5, s.getDouble("lat"), 0.0)
        assertEquals("en", s.getString("lang"))
        assertTrue(s.getBoolean("alarmOn"))
        // One FIRE and one WAKE are armed, the latter because the alarm box was checked before
        // saving.
        assertEquals(1, armed(Scheduler.ACTION_FIRE).size)
        assertEquals(1, armed(Scheduler.ACTION_WAKE).size)
        assertEquals("Будильник заведён на 06:45", note.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(root.all(TextView::class.java).last().text.startsWith("Далее"))
    }

    @Test fun voiceSampleSpeaksInTheChosenLanguage() {
        val root = screen()
        // The language is changed only on screen, so the sample shows that the spinner choice is
        // used, not the saved setting.
        root.all(Spinner::class.java)[0].setSelection(Phrases.LANGS.indexOf("de"))
        root.press("Проверить голос")
        val tts = speech()
        assertEquals(listOf(Phrases.sample("de")), tts.spokenTextList)
        assertEquals("de", tts.currentLanguage.language)
    }

    @Test fun configTakesGivenKeysAndKeepsDefaults() {
        val d = Events.Config()
        val cfg = Prefs.config(JSONObject().put("hourOn", false).put("quietOn", true).put("qe", 9).put("lon", 30.0))
        assertFalse(cfg.hourOn); assertTrue(cfg.quietOn); assertEquals(9, cfg.qe); assertEquals(30.0, cfg.lon, 0.0)
        assertEquals(d.halfOn, cfg.halfOn); assertEquals(d.warnMin, cfg.warnMin); assertEquals(d.qs, cfg.qs)
        assertEquals(d.lat, cfg.lat, 0.0)
        assertEquals(ZoneId.systemDefault().id, cfg.zone)
    }

    @Test fun fireSpeaksHourAndLunarEventInOrderThenArmsTheNext() {
        // only hour n is outside quiet hours: its chime and a warning timed into its first minute go together
        val n = ZonedDateTime.now().plusSeconds(60).truncatedTo(ChronoUnit.HOURS).plusHours(1)
        // n is the first whole hour more than a minute ahead: at 14:58:30 it is 15:00, at 14:59:30
        // it is 16:00.
        val at = n.toInstant().toEpochMilli()
        // For example, at 16:00 and a start found at 18:37:20 give warn 157, so the warning falls
        // at 16:00:20; searching from a minute after at keeps warn at least 1.
        val (start, day) = LunarCalendar.upcomingStarts(at + 60_000, 55.7558, 37.6173, 1)[0]
        val warn = ((start - at) / 60_000).toInt()
        playable(R.raw.snd_gong)
        // Quiet hours from n + 1 to n leave only hour n open, e.g. n = 16 gives 17 to 16;
        // half-hours and phases are off, so FIRE carries just the hour and the warning.
        Prefs.save(c, JSONObject().put("lang", "en").put("chime", "snd_gong").put("halfOn", false).put("phaseOn", false).put("warnMin", warn)
            .put("quietOn", true).put("qs", (n.hour + 1) % 24).put("qe", n.hour))
        Scheduler.schedule(c)
        alarms.fireAlarm(armed(Scheduler.ACTION_FIRE).single())
        idle()
        assertEquals(R.raw.snd_gong, shadowOf(players.single()).sourceResId)     // the chime first, the speech after it
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Two seconds cover the one second chime, whose completion starts the speech.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val tts = speech()
        assertEquals(listOf(Phrases.hour("en", n.hour, 0, false), Phrases.lunarWarn("en", day.toInt(), warn)), tts.spokenTextList)
        assertEquals("en", tts.currentLanguage.language)
        // Still one FIRE: the receiver armed the next event in place of the one just fired.
        assertEquals(1, armed(Scheduler.ACTION_FIRE).size)
    }

    @Test fun eventNamePartsReachTheirPhrases() {
        val s = JSONObject().put("lang", "fr").put("h12", true)
        assertEquals(listOf(Phrases.hour("fr", 13, 30, true), Phrases.lunarWarn("fr", 3, 10), Phrases.lunarStart("fr", 4),
            Phrases.phase("fr", true), Phrases.phase("fr", false)),
            AlarmReceiver.phrases(s, listOf("half:13", "warn:3:10", "lunar:4", "full", "new")))
    }

    @Test fun alarmRearmsForTheNextDayAndItsNoteTurnsItOff() {
        val now = ZonedDateTime.now().withSecond(0).withNano(0)
        val time = "%02d:%02d".format(now.hour, now.minute)
        playable(R.raw.al_storm)
        Prefs.save(c, JSONObject().put("alarmOn", true).put("alarmTime", time).put("alarmSound", "al_storm"))
        Scheduler.schedule(c)
        alarms.fireAlarm(armed(Scheduler.ACTION_WAKE).single())
        idle()
        val ring = shadowOf(players.single())
        assertEquals(R.raw.al_storm, ring.sourceResId)
        assertTrue(players.single().isLooping && ring.state == ShadowMediaPlayer.State.STARTED)
        // The alarm minute has already begun, so rearming targets the same minute of the next day.
        assertEquals(now.plusDays(1).toInstant().toEpochMilli(), armed(Scheduler.ACTION_WAKE).single().triggerAtMs)
        assertEquals("Будильник заведён на $time", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Выключить будильник", note.actions[0].title)
        // Sending the notification action delivers OFF, which releases the player, clears alarmOn
        // and removes both the WAKE alarm and the note.
        note.actions[0].actionIntent.send()
        idle()
        assertTrue(armed(Scheduler.ACTION_WAKE).isEmpty())
        assertNull(note)
        assertEquals(ShadowMediaPlayer.State.END, ring.state)
        assertFalse(Prefs.load(c).getBoolean("alarmOn"))
    }

    @Test fun exactAlarmsOnlyWhereAllowed() {
        // .single() after each schedule call also shows that rescheduling replaces the previous
        // FIRE rather than adding one.
        for (exact in listOf(true, false)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(exact)
            Scheduler.schedule(c)
            assertEquals(exact, armed(Scheduler.ACTION_FIRE).single().windowLengthMs == ShadowAlarmManager.WINDOW_EXACT)
        }
    }
}
