/*
 * Routes boot broadcasts to rearm, which restores the stored reminders, and every other broadcast
 * to deliver, which checks it against the ledger before notifying. Exceptions are swallowed so a
 * bad intent cannot crash the receiver.
 */
package org.rennerio.oneai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                ReminderStore.rearm(context, System.currentTimeMillis());
            } else {
                ReminderStore.deliver(context, intent, System.currentTimeMillis());
            }
        } catch (Exception ignored) {
            // Malformed reminder intents are ignored.
        }
    }
}
