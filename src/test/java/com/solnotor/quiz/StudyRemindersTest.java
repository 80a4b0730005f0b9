/*
 * Drives the reminder plugin by name through the stub bridge and through activity lifecycle calls,
 * as the web layer and Android do, then checks the shadow alarm, the posted notification and the
 * stored preferences. The clock is never faked: evening() sets a zone in which the real time reads
 * 20:00, an hour after the 19:00 reminders, and back() ages the stored visit instead. app holds
 * the activity last built by start(), which call(), fire() and the tests use.
 */
package com.solnotor.quiz;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StudyRemindersTest {
    static final long DAY = 86_400_000L, HOUR = 3_600_000L;
    static final String[] NOTIFY = { Manifest.permission.POST_NOTIFICATIONS };

    final ShadowAlarmManager alarms = shadowOf(getApplication().getSystemService(AlarmManager.class));
    final SharedPreferences prefs = StudyReminders.prefs(getApplication());
    ActivityController<MainActivity> app;

    /** App classes read the real clock: in this zone it is now 20:00, a reminder's evening. */
    @Before
    public void evening() {
        // This is the minute of the UTC day, since epoch milliseconds carry no zone, and the
        // offset moves it to minute 1200. At 08:30 UTC the minute is 510 and the offset +690
        // minutes, so 510 + 690 = 1200, which is 20:00 local; offsets range from -3:59 to +20:00.
        long minute = System.currentTimeMillis() / 60000 % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (1200 - minute) * 60000, "evening"));
    }

    static void permit() {
        shadowOf(getApplication()).grantPermissions(NOTIFY);
    }

    MainActivity start(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return app.get();
    }

    /**
     * Answers come back through the array because resolve can come later: enable resolves only
     * when the permission answer replays its callback, so out[0] is read after that.
     */
    String[] call(String method) {
        String[] out = new String[1];
        app.get().plugin("StudyReminders").call(method, r -> out[0] = r.toString());
        return out;
    }

    void back(int days) {
        // days * DAY is long arithmetic, so even back(40) stays exact.
        prefs.edit().putLong("lastVisit", prefs.getLong("lastVisit", 0) - days * DAY).commit();
    }

    Notification fire() {
        // Idling the main looper lets the fired broadcast run; null means no notification with
        // StudyReminders.ID was posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.get().getSystemService(NotificationManager.class)).getNotification(StudyReminders.ID);
    }

    /** The armed date's index, or -1. */
    int armed() {
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        long[] dates = ReminderSchedule.dates(prefs.getLong("lastVisit", 0), TimeZone.getDefault());
        // Dates are recomputed from the current lastVisit and ascend as DAYS does; a trigger
        // matching none of them gives a negative insertion point, not an index.
        return a == null ? -1 : Arrays.binarySearch(dates, a.getTriggerAtMs());
    }

    void away(int days) {
        permit();
        start(null);
        app.pause();
        back(days);
    }

    @Test
    public void startArmsTomorrowAtSevenOnlyWhenPermitted() {
        start(null);
        assertEquals(-1, armed());
        permit();
        start(null);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        assertEquals(HOUR / 4, alarms.peekNextScheduledAlarm().getWindowLengthMs());
        assertEquals(0, armed());
    }

    @Test
    public void statusAndEnableAskForPermissionAndArmOnlyOnceGranted() {
        MainActivity activity = start(null);
        assertEquals("{\"enabled\":true,\"granted\":false,\"asked\":false}", call("status")[0]);
        String[] refused = call("enable");
        assertArrayEquals(NOTIFY, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(0, NOTIFY, new int[] { -1 });
        assertEquals("{\"enabled\":true,\"granted\":false,\"asked\":true}", refused[0]);
        assertEquals(-1, armed());

        // A new activity: answering by hand leaves the first one's prompt open.
        activity = start(null);
        String[] granted = call("enable");
        permit();
        activity.onRequestPermissionsResult(0, NOTIFY, new int[] { 0 });
        assertEquals("{\"enabled\":true,\"granted\":true,\"asked\":true}", granted[0]);
        assertEquals(0, armed());
    }

    @Test
    public void disableCancelsTheAlarm() {
        away(0);
        assertEquals("{\"enabled\":false,\"granted\":true,\"asked\":false}", call("disable")[0]);
        assertEquals(-1, armed());
    }

    @Test
    public void leavingArmsFromNowAndAnAlarmInFrontOnlyReArms() {
        away(0);
        app.resume();
        back(1);
        assertNull(fire());
        assertEquals(0, armed());
        back(3);
        app.pause();
        // Armed from a visit recorded now.
        assertEquals(0, armed());
    }

    @Test
    public void deliveryAwayPostsTheFirstReminderWhoseTapReportsOpenedOnce() {
        away(1);
        // The alarm set for the day after the visit fires once back(1) has made that day today, so
        // reminder 0 posts and index 1 is armed.
        Notification n = fire();
        assertEquals(ReminderSchedule.TITLES[0], n.extras.get(Notification.EXTRA_TITLE));
        assertEquals(ReminderSchedule.BODIES[0], n.extras.get(Notification.EXTRA_TEXT));
        assertEquals(1, armed());

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        start(new Intent(tap));
        int[] heard = new int[1];
        app.get().plugin("StudyReminders").addListener("opened", e -> heard[0]++);
        assertEquals("{\"opened\":true}{\"opened\":false}", call("takeOpen")[0] + call("takeOpen")[0]);
        app.newIntent(new Intent(tap));
        // One event comes from the launch, held by the stub's notifyListeners until addListener,
        // and one from newIntent, heard directly.
        assertEquals(2, heard[0]);
        assertEquals("{\"opened\":true}", call("takeOpen")[0]);
    }

    @Test
    public void deliverReArmsEarlySkipsLateAndCancelsWhenDisabled() {
        away(0);
        assertNull(fire());
        assertEquals(0, armed());
        back(2);
        assertNull(fire());
        // The first is a day late and the second already past tonight.
        assertEquals(2, armed());
        // Forty days passes every date, the last being day 30, so no alarm is expected to remain.
        back(40);
        fire();
        assertEquals(-1, armed());
        away(1);
        prefs.edit().putBoolean("enabled", false).commit();
        assertNull(fire());
        assertEquals(0, prefs.getInt("next", -1));
    }

    @Test
    public void datesKeepSevenAcrossDaylightSavingAndOnlyOneReminderADay() {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // 22:00 on 27 March 2026, day 20539; clocks go forward on the 29th.
        long[] dates = ReminderSchedule.dates(1774645200000L, berlin);
        int[] days = { 1, 2, 3, 5, 7, 14, 30 };
        for (int i = 0; i < 7; i++) {
            // Adding the zone offset gives local epoch milliseconds, so each date must be 19:00 on
            // the visit's day plus DAYS[i]. After the clock change the offset is two hours, so
            // dates[1] is 17:00 UTC.
            assertEquals((20539 + days[i]) * DAY + 19 * HOUR, dates[i] + berlin.getOffset(dates[i]));
        }
        assertFalse(ReminderSchedule.canDeliver(dates[0], dates[1], "", berlin));
        assertFalse(ReminderSchedule.canDeliver(dates[0], dates[0], "2026-03-28", berlin));
    }
}
