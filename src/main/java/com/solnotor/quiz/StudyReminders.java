/*
 * Schedules and posts study-reminder notifications timed from the last moment the app was seen.
 * visit stores that moment and resets the "next" index, then arm asks ReminderSchedule for the
 * dates after the visit and sets a 15-minute-window RTC_WAKEUP alarm that broadcasts to
 * StudyReminderReceiver. deliver posts the reminder for the stored index once it is due, moves
 * "next" forward and calls arm again. State is kept in a private SharedPreferences file and the
 * static foreground flag. The methods that change it are synchronized on the class, so reads and
 * commits of "next" do not interleave.
 */
package com.solnotor.quiz;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.TimeZone;

public final class StudyReminders {
    static final String CHANNEL = "study_reminders_v1";
    static final int ID = 620701;
    static final String OPEN = "open_study_reminder";
    /**
     * Written by the plugin's lifecycle hooks and read by deliver, which may run on another
     * thread, so it is volatile; while true, a firing alarm counts as a visit instead of posting.
     */
    static volatile boolean foreground;

    /**
     * The preference file reuses the channel id as its name and holds "enabled", "lastVisit",
     * "next", "deliveredDay" and "asked".
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        // Defaults to true, so reminders are on until setEnabled(false) is called.
        return prefs(c).getBoolean("enabled", true);
    }

    static boolean permitted(Context c) {
        // Three checks must all pass: the runtime permission on Android 13+, the app-level
        // notification switch, and the channel not being muted; a channel not yet created (null)
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(CHANNEL);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    static PendingIntent alarm(Context c) {
        // Same component, action and request code on every call, so this matches the already armed
        // PendingIntent, which lets cancel find it and lets FLAG_UPDATE_CURRENT replace it.
        Intent i = new Intent(c, StudyReminderReceiver.class)
            .setAction("com.solnotor.quiz.STUDY_REMINDER");
        return PendingIntent.getBroadcast(c, ID, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context c) {
        ((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c));
        // The notification shares ID with the alarm, so one cancel clears both a pending alarm and
        // a shown reminder.
        NotificationManagerCompat.from(c).cancel(ID);
    }

    static void channel(Context c) {
        // Channels exist only from Android O; below that the builder's channel id has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "تذكيرات المراجعة",
            NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("تذكير بالمراجعة الساعة السابعة مساءً عند الغياب عن التطبيق.");
        ch.enableVibration(false);
        ((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    static synchronized void visit(Context c) {
        // commit is synchronous, so arm below reads the new visit and index 0; the cancel drops an
        // alarm still set for the previous visit's dates.
        prefs(c).edit().putLong("lastVisit", System.currentTimeMillis()).putInt("next", 0).commit();
        cancel(c);
        arm(c);
    }

    static synchronized void setEnabled(Context c, boolean value) {
        prefs(c).edit().putBoolean("enabled", value).commit();
        // Turning reminders on counts as a visit and starts a fresh schedule.
        if (value) visit(c);
        else cancel(c);
    }

    static synchronized void arm(Context c) {
        if (!enabled(c) || !permitted(c)) {
            cancel(c);
            return;
        }
        SharedPreferences p = prefs(c);
        long visit = p.getLong("lastVisit", 0L);
        // No visit recorded yet, so there is no date to count from.
        if (visit <= 0) return;
        long[] dates = ReminderSchedule.dates(visit, TimeZone.getDefault());
        // The stored index is passed as a starting hint and the result is saved even when it runs
        // past the end, so deliver later sees an out-of-range index and stops.
        int next = ReminderSchedule.nextFuture(dates, System.currentTimeMillis(), p.getInt("next", 0));
        p.edit().putInt("next", next).commit();
        // Schedule used up: no alarm is set until the next visit.
        if (next >= dates.length) return;
        // setWindow lets the alarm fire anywhere from dates[next] up to 15 minutes later.
        channel(c);
        ((AlarmManager)c.getSystemService(Context.ALARM_SERVICE))
            .setWindow(AlarmManager.RTC_WAKEUP, dates[next], 15L * 60L * 1000L, alarm(c));
    }

    static synchronized void deliver(Context c) {
        if (foreground) {
            // The user is in the app, so the alarm restarts the schedule instead of showing a
            // reminder.
            visit(c);
            return;
        }
        if (!enabled(c) || !permitted(c)) {
            cancel(c);
            return;
        }
        SharedPreferences p = prefs(c);
        // The default of 7 falls outside 0..6, so a missing index ends the call at the guard
        // below.
        int idx = p.getInt("next", 7);
        long visit = p.getLong("lastVisit", 0L);
        long now = System.currentTimeMillis();
        // Keeps idx within 0..6 before it indexes dates, TITLES and BODIES.
        if (visit <= 0 || idx < 0 || idx >= 7) return;

        TimeZone zone = TimeZone.getDefault();
        long due = ReminderSchedule.dates(visit, zone)[idx];
        // An alarm that fires before its date only re-arms.
        if (now < due) {
            arm(c);
            return;
        }
        // When canDeliver refuses, "next" still advances, so that reminder is skipped rather than
        // retried; "deliveredDay" changes only when something is posted.
        boolean post = ReminderSchedule.canDeliver(due, now, p.getString("deliveredDay", ""), zone);
        SharedPreferences.Editor edit = p.edit().putInt("next", idx + 1);
        if (post) edit.putString("deliveredDay", ReminderSchedule.dayKey(now, zone));
        edit.commit();

        if (post) {
            channel(c);
            // A tap opens MainActivity with the OPEN extra; CLEAR_TOP with SINGLE_TOP hands it to
            // an existing instance as a new intent.
            PendingIntent content = PendingIntent.getActivity(c, ID,
                new Intent(c, MainActivity.class)
                    .putExtra(OPEN, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder n = new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_study)
                .setColor(0xFF9C8054)
                .setContentTitle(ReminderSchedule.TITLES[idx])
                .setContentText(ReminderSchedule.BODIES[idx])
                .setStyle(new NotificationCompat.BigTextStyle().bigText(ReminderSchedule.BODIES[idx]))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Permission can be revoked between the check above and notify; in that case
            // everything is cancelled and nothing is re-armed.
            try {
                NotificationManagerCompat.from(c).notify(ID, n.build());
            } catch (SecurityException blocked) {
                cancel(c);
                return;
            }
        }
        // Arms the alarm for the index just stored.
        arm(c);
    }
}
