/*
 * Hosts the Capacitor web app. It registers the three native plugins before super.onCreate builds
 * the bridge, and it records reminder-tap extras from the launch intent and from later intents.
 */
package org.rennerio.oneai;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SecureStoragePlugin.class);
        registerPlugin(ReminderPlugin.class);
        registerPlugin(VoiceRecorderPlugin.class);
        super.onCreate(savedInstanceState);
        ReminderStore.captureTap(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so later reads see this intent rather than the launch one.
        setIntent(intent);
        ReminderStore.captureTap(this, intent);
    }
}
