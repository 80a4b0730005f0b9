/*
 * Runs the reminder flow end to end under Robolectric and prints each answer instead of asserting.
 * The flow covers status, then enable with the prompt granted and the alarm it arms, a day away,
 * the reminder posted when that alarm fires, the tap that reopens the app, takeOpen twice, and
 * disable. It reuses StudyRemindersTest's helpers and state, so it calls evening() first to set a
 * zone where the real clock reads 20:00.
 */
package com.solnotor.quiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the app as its web layer and Android use it, each answer printed. */
@RunWith(RobolectricTestRunner.class)
public class StudyRemindersExample {
    @Test
    public void run() {
        StudyRemindersTest run = new StudyRemindersTest();
        run.evening();
        MainActivity activity = run.start(null);
        activity.plugin("StudyReminders").addListener("opened", e -> System.out.println("event: opened"));
        System.out.println("status: " + run.call("status")[0]);
        String[] enabled = run.call("enable");
        // Granted before the answer, since the stub bridge ignores the results array and only
        // replays enable's callback.
        StudyRemindersTest.permit();
        activity.onRequestPermissionsResult(0, StudyRemindersTest.NOTIFY, new int[] { 0 });
        System.out.printf("enable: %s, armed for %tc%n", enabled[0],
            run.alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Left until the first reminder's evening, then tapped.
        run.app.pause().stop();
        run.back(1);
        Notification n = run.fire();
        System.out.println("posted: " + n.extras.get("android.title") + " | " + n.extras.get("android.text"));
        run.app.newIntent(shadowOf(n.contentIntent).getSavedIntent()).start().resume();
        System.out.println("takeOpen: " + run.call("takeOpen")[0] + ", " + run.call("takeOpen")[0]);
        System.out.println("disable: " + run.call("disable")[0] + ", status: " + run.call("status")[0]);
    }
}
