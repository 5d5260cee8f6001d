/*
 * Keeps a JSON ledger of reminder tasks in private SharedPreferences and keeps AlarmManager alarms
 * and notifications in step with it. sync replaces the ledger from the web layer's list and
 * reschedules, rearm reschedules after boot, and deliver checks a fired alarm against the ledger,
 * marks the entry delivered and posts it. Each entry has a generation UUID built into its alarm,
 * so an alarm whose generation no longer matches does nothing. captureTap and consumeTap pass a
 * notification tap to JavaScript through a pendingTap key. The public operations are synchronized
 * on the class so read-modify-write steps on the ledger do not interleave.
 */
package org.rennerio.oneai;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReminderStore {
    static final String ACTION = "org.rennerio.oneai.REMINDER_V2";
    static final String CHANNEL = "one_ai_reminders";
    private static final String PREFS = "one_ai_reminders_v2";
    /**
     * A reminder more than 24 hours (86,400,000 ms) past its fire time is neither scheduled,
     * counted nor delivered.
     */
    private static final long MAX_LATENESS = 24L * 60L * 60L * 1000L;

    private ReminderStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The ledger holds owner, enabled, and entries mapping each task id to its fire time, title,
     * generation and delivered flag. A missing or unparsable ledger yields an empty object, which
     * means no owner and no entries.
     */
    static JSONObject read(Context context) {
        try {
            return new JSONObject(prefs(context).getString("ledger", "{}"));
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /**
     * Uses commit rather than apply so a failed write throws, and sync then stops before touching
     * any alarm.
     */
    private static void save(Context context, JSONObject state) {
        if (!prefs(context).edit().putString("ledger", state.toString()).commit()) {
            throw new IllegalStateException("");
        }
    }

    /**
     * Notifications count as allowed only when every check passes: the runtime permission on
     * TIRAMISU and later, app notifications enabled, and the reminder channel not set to
     * importance none. A channel that does not exist yet counts as allowed, since deliver creates
     * it.
     */
    static boolean granted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        NotificationChannel channel =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager(context).getNotificationChannel(CHANNEL) : null;
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * For example, owner u1 and task t9 give the tag oneai:u1:t9. Posting and cancelling both use
     * this tag with notification id 0.
     */
    static String tag(String owner, String id) {
        return "oneai:" + owner + ":" + id;
    }

    /**
     * The data URI carries owner, id and generation, so each generation gets its own PendingIntent
     * under Intent.filterEquals even though all of them use request code 0. deliver reads back the
     * extras.
     */
    static Intent alarmIntent(Context context, String owner, String id, String generation) {
        return new Intent(context, ReminderReceiver.class)
            .setAction(ACTION)
            .setData(new Uri.Builder()
                .scheme("oneai-reminder")
                .authority("task")
                .appendPath(owner)
                .appendPath(id)
                .appendPath(generation)
                .build())
            .putExtra("owner", owner)
            .putExtra("", id)
            .putExtra("generation", generation);
    }

    private static PendingIntent pending(
        Context context,
        String owner,
        String id,
        JSONObject entry,
        int flags
    ) {
        return PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent(context, owner, id, entry.optString("generation")),
            flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Looks up the PendingIntent with FLAG_NO_CREATE so nothing is created just to be cancelled.
     * Both the alarm and the PendingIntent are cancelled, and withNotification also removes the
     * posted notification.
     */
    private static void cancel(
        Context context,
        String owner,
        String id,
        JSONObject entry,
        boolean withNotification
    ) {
        PendingIntent reminder = pending(context, owner, id, entry, PendingIntent.FLAG_NO_CREATE);
        if (reminder != null) {
            alarms(context).cancel(reminder);
            reminder.cancel();
        }
        // Also cancels any alarm registered under the REMINDER action with request code
        // id.hashCode(), along with an untagged notification posted under that code.
        Intent legacyIntent = new Intent(context, ReminderReceiver.class)
            .setAction("org.rennerio.oneai.REMINDER");
        PendingIntent legacy = PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            legacyIntent,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
        );
        if (legacy != null) {
            alarms(context).cancel(legacy);
            legacy.cancel();
        }
        if (withNotification) {
            manager(context).cancel(tag(owner, id), 0);
            manager(context).cancel(id.hashCode());
        }
    }

    /**
     * Skips delivered entries, non-positive times and times older than MAX_LATENESS. A due time is
     * moved to at least one second from now; for example, fireAt = now minus 5 minutes becomes now
     * + 1000 ms, so a missed reminder fires soon. FLAG_UPDATE_CURRENT reuses the PendingIntent for
     * the same generation, so the alarm is replaced rather than duplicated.
     */
    private static void schedule(Context context, String owner, String id, JSONObject entry, long now) {
        long fireAt = entry.optLong("");
        if (entry.optBoolean("delivered") || fireAt <= 0 || fireAt < now - MAX_LATENESS) {
            return;
        }
        alarms(context).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            Math.max(now + 1000L, fireAt),
            pending(context, owner, id, entry, PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    static synchronized JSONObject sync(
        Context context,
        String owner,
        boolean enabled,
        JSONArray tasks,
        long now
    ) throws JSONException {
        // Checks the owner and the list size before anything is read or saved.
        if (
            owner == null
                || owner.trim().isEmpty()
                || owner.length() > 80
                || tasks == null
                || tasks.length() > 10000
        ) {
            throw new IllegalArgumentException("");
        }
        JSONObject previousState = read(context);
        JSONObject oldEntries = previousState.optJSONObject("entries");
        JSONObject entries = new JSONObject();
        String previousOwner = previousState.optString("owner");
        if (oldEntries == null) {
            oldEntries = new JSONObject();
        }
        for (int index = 0; index < tasks.length(); index += 1) {
            JSONObject task = tasks.getJSONObject(index);
            String id = task.getString("");
            String title = task.getString("title");
            long fireAt = task.getLong("");
            // A bad or incomplete task aborts the whole sync. Validation runs before save, so the
            // old ledger and its alarms stay as they were.
            if (
                id.trim().isEmpty()
                    || id.length() > 80
                    || title.trim().isEmpty()
                    || title.length() > 120
                    || fireAt <= 0
            ) {
                throw new IllegalArgumentException("\u65e0\u6548\u63d0\u9192\u4efb\u52a1");
            }
            // Old entries are reused only when the owner is unchanged, so switching accounts gives
            // every kept task a new generation.
            JSONObject existing = owner.equals(previousOwner)
                ? oldEntries.optJSONObject(id)
                : null;
            boolean sameSchedule = existing != null && existing.optLong("") == fireAt;
            // A past task is kept only if it is already scheduled at this exact time, and it keeps
            // its generation and delivered flag, so a re-sync neither re-fires it nor drops it
            // while it is still due. A changed time gets a fresh UUID, so the old alarm no longer
            // matches.
            if (fireAt > now || sameSchedule) {
                JSONObject entry = new JSONObject()
                    .put("", fireAt)
                    .put("title", title)
                    .put(
                        "generation",
                        sameSchedule ? existing.getString("generation") : UUID.randomUUID().toString()
                    )
                    .put("delivered", sameSchedule && existing.optBoolean("delivered"));
                entries.put(id, entry);
            }
        }
        JSONObject state = new JSONObject()
            .put("owner", owner)
            .put("enabled", enabled)
            .put("entries", entries);
        // Commit the new ledger before touching any scheduled alarms.
        save(context, state);

        // Every old alarm is cancelled, including unchanged ones, which are scheduled again below.
        // The notification is removed only if reminders are disabled, the owner changed, or the
        // entry is gone or has a new generation. previousOwner is passed because the old alarm
        // URIs were built with it.
        Iterator<String> oldIds = oldEntries.keys();
        while (oldIds.hasNext()) {
            String id = oldIds.next();
            JSONObject old = oldEntries.getJSONObject(id);
            JSONObject current = entries.optJSONObject(id);
            boolean changed =
                !enabled
                    || !previousOwner.equals(owner)
                    || current == null
                    || !old.optString("generation").equals(current.optString("generation"));
            cancel(context, previousOwner, id, old, changed);
        }
        int scheduled = 0;
        // The result always reports the permission. scheduled stays 0 unless reminders are enabled
        // and notifications are allowed.
        boolean hasPermission = granted(context);
        if (enabled && hasPermission) {
            Iterator<String> ids = entries.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject entry = entries.getJSONObject(id);
                schedule(context, owner, id, entry, now);
                // The count uses the same filter as schedule: an entry at exactly now -
                // MAX_LATENESS is both counted and scheduled.
                if (!entry.optBoolean("delivered") && entry.optLong("") >= now - MAX_LATENESS) {
                    scheduled += 1;
                }
            }
        }
        return new JSONObject().put("granted", hasPermission).put("scheduled", scheduled);
    }

    /**
     * Saves an empty ledger first, then uses the old copy to cancel its alarms and notifications.
     * It also drops any pending tap and cancels all of the app's notifications.
     */
    static synchronized void clear(Context context) {
        JSONObject old = read(context);
        save(context, new JSONObject());
        JSONObject entries = old.optJSONObject("entries");
        if (entries != null) {
            Iterator<String> ids = entries.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                cancel(context, old.optString("owner"), id, entries.optJSONObject(id), true);
            }
        }
        prefs(context).edit().remove("pendingTap").commit();
        manager(context).cancelAll();
    }

    /**
     * Alarms are cleared on reboot, so each stored entry is scheduled again. If reminders are
     * disabled or notifications are no longer allowed, the entry's alarm and notification are
     * cancelled instead.
     */
    static synchronized void rearm(Context context, long now) {
        JSONObject state = read(context);
        JSONObject entries = state.optJSONObject("entries");
        if (entries == null) {
            return;
        }
        boolean enabled = state.optBoolean("enabled") && granted(context);
        String owner = state.optString("owner");
        Iterator<String> ids = entries.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject entry = entries.optJSONObject(id);
            if (enabled) {
                schedule(context, owner, id, entry, now);
            } else {
                cancel(context, owner, id, entry, true);
            }
        }
    }

    /**
     * Returns false with no side effects unless the action matches, reminders are enabled, the
     * owner extra is the ledger owner and notifications are allowed.
     */
    static synchronized boolean deliver(Context context, Intent intent, long now) throws JSONException {
        if (!ACTION.equals(intent.getAction())) {
            return false;
        }
        JSONObject state = read(context);
        String owner = state.optString("owner");
        String id = intent.getStringExtra("");
        if (
            !state.optBoolean("enabled")
                || !owner.equals(intent.getStringExtra("owner"))
                || id == null
                || !granted(context)
        ) {
            return false;
        }
        JSONObject entries = state.optJSONObject("entries");
        JSONObject entry = entries == null ? null : entries.optJSONObject(id);
        // The generation must match the ledger, so an alarm left over from a replaced schedule
        // does nothing. A time still in the future or more than 24 hours old is also refused.
        if (
            entry == null
                || entry.optBoolean("delivered")
                || !entry.optString("generation").equals(intent.getStringExtra("generation"))
                || entry.optLong("") > now
                || entry.optLong("") < now - MAX_LATENESS
        ) {
            return false;
        }
        // The entry is marked delivered and saved before posting, so a repeated broadcast cannot
        // post a second notification.
        entry.put("delivered", true);
        save(context, state);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(context).createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "",
                NotificationManager.IMPORTANCE_DEFAULT
            ));
        }
        // A tap opens MainActivity with owner and task extras for captureTap. The data URI for
        // each owner and task keeps each PendingIntent separate despite request code 0. CLEAR_TOP
        // with SINGLE_TOP sends the tap to a running activity through onNewIntent.
        Intent open = new Intent(context, MainActivity.class)
            .setAction("org.rennerio.oneai.OPEN_TASK")
            .setData(new Uri.Builder()
                .scheme("oneai-reminder")
                .authority("open")
                .appendPath(owner)
                .appendPath(id)
                .build())
            .putExtra("reminderOwner", owner)
            .putExtra("reminderTask", id)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
        PendingIntent pendingContent = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        try {
            manager(context).notify(
                tag(owner, id),
                0,
                new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("")
                    .setContentText(entry.optString("title"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingContent)
                    .build()
            );
            return true;
        } catch (SecurityException error) {
            // If posting throws SecurityException, the entry stays marked delivered.
            return false;
        }
    }

    static synchronized void captureTap(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String owner = intent.getStringExtra("reminderOwner");
        String id = intent.getStringExtra("reminderTask");
        if (owner == null || id == null) {
            return;
        }
        // The extras are removed, so whichever of the plugin or the activity handles this intent
        // second records nothing.
        intent.removeExtra("reminderOwner");
        intent.removeExtra("reminderTask");
        JSONObject state = read(context);
        JSONObject entries = state.optJSONObject("entries");
        // Only taps for the current owner and a task still in the ledger are kept.
        if (!owner.equals(state.optString("owner")) || entries == null || !entries.has(id)) {
            return;
        }
        try {
            prefs(context).edit().putString(
                "pendingTap",
                new JSONObject().put("owner", owner).put("", id).toString()
            ).commit();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reads and clears the stored tap: it is returned once, and later calls return an empty
     * object.
     */
    static synchronized JSONObject consumeTap(Context context) {
        String stored = prefs(context).getString("pendingTap", "{}");
        prefs(context).edit().remove("pendingTap").commit();
        try {
            return new JSONObject(stored);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }
}
