package com.solnotor.quiz;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts StudyRemindersPlugin; the tests reach the plugin through this activity by name.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before the bridge starts, which loads each registered plugin.
        registerPlugin(StudyRemindersPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
