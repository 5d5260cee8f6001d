package org.rennerio.oneai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ReminderStore.deliver(context, intent, System.currentTimeMillis());
        } catch (Exception ignored) {
            // Malformed reminder intents are ignored.
        }
    }
}
