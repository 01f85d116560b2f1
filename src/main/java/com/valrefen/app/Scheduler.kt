/*
 * Schedules two separate broadcasts to AlarmReceiver through AlarmManager: the daily wake-up alarm
 * read from the saved alarmOn/alarmTime preferences, and the next event chosen by Events.next.
 * Each has its own PendingIntent request code, so re-arming one cancels only its own earlier
 * instance. schedule re-arms the wake-up alarm first, then replaces the event broadcast, carrying
 * the event list as a JSON string and its time as extras. Exact timing is used when allowed;
 * otherwise, or on SecurityException, it falls back to inexact setAndAllowWhileIdle. showAlarmNote
 * posts or clears an ongoing notification whose button sends ACTION_OFF.
 */
package com.valrefen.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

object Scheduler {
    const val ACTION_FIRE = "com.valrefen.app.FIRE"
    const val ACTION_WAKE = "com.valrefen.app.WAKE"
    const val ACTION_OFF = "com.valrefen.app.ALARM_OFF"
    const val EXTRA_EVENTS = "events"
    const val EXTRA_AT = "at"
    /**
     * The same id is used by notify and cancel, so each call replaces or removes the one note.
     */
    private const val NOTE_ID = 11
    private const val CH_SET = "valrefen_alarm_set"

    fun plan(c: Context) = Events.next(System.currentTimeMillis(), Prefs.config(Prefs.load(c)))

    fun canExact(c: Context): Boolean {
        val am = c.getSystemService(AlarmManager::class.java)
        // Below API 31 no exact-alarm permission is needed, and canScheduleExactAlarms exists only
        // from 31.
        return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()
    }

    // ближайшее срабатывание будильника, epoch ms (или null если выключен или час не разобран)
    fun alarmAt(s: JSONObject): Long? {
        if (!s.optBoolean("alarmOn", false)) return null
        val parts = s.optString("alarmTime", "07:00").split(":")
        // A missing or non-numeric hour gives null, the same as alarm off; out-of-range values
        // clamp, so "25:70" becomes 23:59.
        val h = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: return null
        val mnt = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        val now = ZonedDateTime.now()
        var t = now.withHour(h).withMinute(mnt).withSecond(0).withNano(0)
        // With the alarm at 07:00 and now 07:00:03, 07:00 is not after 07:00:08, so it moves to
        // tomorrow.
        if (!t.isAfter(now.plusSeconds(5))) t = t.plusDays(1)
        return t.toInstant().toEpochMilli()
    }

    // поставить/отменить сам будильник по предпочтению alarmOn/alarmTime
    private fun scheduleAlarm(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        val pi = PendingIntent.getBroadcast(ctx, 2,
            Intent(ctx, AlarmReceiver::class.java).setAction(ACTION_WAKE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Cancelling before the early return means switching the alarm off also removes one
        // already pending.
        am.cancel(pi)
        val at = alarmAt(Prefs.load(ctx)) ?: return
        val show = PendingIntent.getActivity(ctx, 3,
            Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        try {
            // The show intent opens MainActivity when the system's alarm-clock indicator is
            // tapped.
            if (canExact(ctx)) am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show), pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    // видимое «будильник поставлен» с кнопкой выключить
    fun showAlarmNote(c: Context, s: JSONObject) {
        val nm = c.getSystemService(NotificationManager::class.java)
        val at = alarmAt(s)
        if (at == null) { nm.cancel(NOTE_ID); return }
        if (nm.getNotificationChannel(CH_SET) == null)
            nm.createNotificationChannel(
                NotificationChannel(CH_SET, "Будильник заведён", NotificationManager.IMPORTANCE_LOW)
                    .apply { setSound(null, null) })
        val openPi = PendingIntent.getActivity(c, 4,
            Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val offPi = PendingIntent.getBroadcast(c, 6,
            Intent(c, AlarmReceiver::class.java).setAction(ACTION_OFF),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // This pads each part to two digits, so "7:5" is shown as "07:05".
        val t = s.optString("alarmTime", "07:00").let { "%02d:%02d".format(it.split(":").getOrNull(0)?.toIntOrNull() ?: 0, it.split(":").getOrNull(1)?.toIntOrNull() ?: 0) }
        val note = Notification.Builder(c, CH_SET)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Будильник заведён на $t")
            .setContentText("Нажмите кнопку, чтобы выключить")
            .setContentIntent(openPi)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(
                Icon.createWithResource(c, R.drawable.ic_stat),
                "Выключить будильник", offPi).build())
            .build()
        try { nm.notify(NOTE_ID, note) } catch (e: Exception) { Log.w("ValreFen", "alarm note", e) }
    }

    // ставит будильник и ближайшее событие
    fun schedule(c: Context): Events.Plan? {
        scheduleAlarm(c)                      // будильник
        val am = c.getSystemService(AlarmManager::class.java)
        val p = plan(c)
        val intent = Intent(c, AlarmReceiver::class.java).setAction(ACTION_FIRE)
        if (p != null) {
            // Because FLAG_UPDATE_CURRENT is set, these extras replace those in an existing
            // matching PendingIntent.
            intent.putExtra(EXTRA_EVENTS, JSONArray(p.events).toString())
            intent.putExtra(EXTRA_AT, p.at)
        }
        val pi = PendingIntent.getBroadcast(c, 1, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // It is cancelled even when there is no plan, so a stale event is not delivered.
        am.cancel(pi)
        p ?: return null
        try {
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, p.at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, p.at, pi)
        } catch (_: SecurityException) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, p.at, pi)
        }
        // Null tells the caller that no event broadcast is pending.
        return p
    }
}
