/*
 * Passes each broadcast it receives, whatever its intent, to StudyReminders.deliver with the
 * receiving context.
 */
package com.solnotor.quiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StudyReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StudyReminders.deliver(context);
    }
}
