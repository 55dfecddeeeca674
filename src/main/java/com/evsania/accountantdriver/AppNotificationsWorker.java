/*
 * Runs as the periodic background job that POSTs to the stored endpoint, checks that the response
 * belongs to the stored account and posts each returned event as a notification through show,
 * which the plugin also calls. Both paths share PREFS for identity and ALERT_PREFS for per-account
 * sets of event ids already shown, which keep an event from notifying twice. When stored values
 * are invalid, the server answers 401 or 403, or the payload names another identity, it calls
 * clearAccountState and reports success. That stops the polling instead of retrying. Other non-2xx
 * statuses and any exception return retry.
 */
package com.evsania.accountantdriver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.getcapacitor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppNotificationsWorker extends Worker {
    /**
     * One channel id serves every account; show creates the channel on each call before notifying.
     */
    private static final String CHANNEL_ID = "accountant_employee_updates_v2";

    public AppNotificationsWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // With notifications disabled the poll is skipped entirely. Pending events stay on the
        // server and no event id gets recorded as shown.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return Result.success();
        }

        SharedPreferences prefs = context.getSharedPreferences(AppNotificationsPlugin.PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        String endpoint = prefs.getString("url", "");
        int expectedAccountId = prefs.getInt(AppNotificationsPlugin.ACCOUNT_KEY, 0);
        String expectedScope = prefs.getString(AppNotificationsPlugin.SCOPE_KEY, "");
        String expectedCourierType = prefs.getString(AppNotificationsPlugin.COURIER_KEY, "");
        // Missing credentials mean nothing is configured, so the job ends quietly without clearing
        // anything.
        if (token.isEmpty() || endpoint.isEmpty() || expectedAccountId < 1) {
            return Result.success();
        }
        // Stored values that no longer pass the plugin's checks wipe the account state. That
        // cancels this unique work, so the job does not run again until configure.
        if (!TrustedUrls.isNotificationEndpoint(endpoint)
                || !AppNotificationsPlugin.EXPECTED_SCOPE.equals(expectedScope)
                || !"employee".equals(expectedCourierType)) {
            AppNotificationsPlugin.clearAccountState(context, true);
            return Result.success();
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            // The POST has no body, so Content-Length is 0; the token and the expected identity
            // travel only in headers.
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Length", "0");
            connection.setRequestProperty("X-Alsaedy-Account-Id", String.valueOf(expectedAccountId));
            connection.setRequestProperty("X-Alsaedy-App-Scope", expectedScope);
            connection.setRequestProperty("X-Alsaedy-Courier-Type", expectedCourierType);

            int status = connection.getResponseCode();
            // 401 or 403 is treated as a revoked session. Returning success rather than retry
            // avoids hammering the endpoint with rejected credentials.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                AppNotificationsPlugin.clearAccountState(context, true);
                return Result.success();
            }
            // Any other status outside 200–299, such as 500 or a redirect, is retried by
            // WorkManager with backoff.
            if (status < 200 || status >= 300) return Result.retry();

            byte[] bytes;
            // The whole body is buffered in 2048-byte reads before parsing; a read timeout after
            // 12 s throws and lands in the catch.
            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                int read;
                while ((read = stream.read(chunk)) != -1) output.write(chunk, 0, read);
                bytes = output.toByteArray();
            }

            // Malformed JSON throws JSONException, which the catch turns into a retry.
            JSONObject payload = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // A missing user_id falls back to 0, which never equals an expected id of 1 or more,
            // so a payload without identity also clears the account.
            if (payload.optInt("user_id", 0) != expectedAccountId
                    || !expectedScope.equals(payload.optString("app_scope", ""))
                    || !expectedCourierType.equals(payload.optString("courier_type", ""))) {
                AppNotificationsPlugin.clearAccountState(context, true);
                return Result.success();
            }
            // A missing or non-array "events" means nothing to show, yet the poll still counts as
            // success.
            JSONArray events = payload.optJSONArray("events");
            if (events != null) {
                for (int index = 0; index < events.length(); index += 1) {
                    JSONObject event = events.optJSONObject(index);
                    if (event != null) show(context, event, expectedAccountId);
                }
            }
            return Result.success();
        } catch (Exception exception) {
            Logger.error("Accountant app notification polling failed", exception);
            return Result.retry();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns silently on any rejection, so callers cannot tell shown from skipped events.
     */
    static void show(Context context, JSONObject event, int accountId) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled() || accountId < 1) return;
        SharedPreferences accountPrefs = context.getSharedPreferences(
                AppNotificationsPlugin.PREFS,
                Context.MODE_PRIVATE
        );
        // Rechecks stored identity at display time, so events for an account cleared or switched
        // since the fetch are dropped.
        if (accountPrefs.getInt(AppNotificationsPlugin.ACCOUNT_KEY, 0) != accountId
                || !AppNotificationsPlugin.EXPECTED_SCOPE.equals(
                        accountPrefs.getString(AppNotificationsPlugin.SCOPE_KEY, "")
                )
                || !"employee".equals(accountPrefs.getString(AppNotificationsPlugin.COURIER_KEY, ""))) return;
        // The id is trimmed, so " 12 " and "12" count as the same event; blank ids cannot be
        // deduplicated and are ignored.
        String eventId = event.optString("id", "").trim();
        if (eventId.isEmpty()) return;

        SharedPreferences prefs = context.getSharedPreferences(
                AppNotificationsPlugin.ALERT_PREFS,
                Context.MODE_PRIVATE
        );
        String key = AppNotificationsPlugin.SHOWN_ALERT_IDS + ":" + accountId;
        // A copy is taken because the set returned by getStringSet must not be modified in place.
        Set<String> shown = new HashSet<>(prefs.getStringSet(key, Collections.emptySet()));
        if (shown.contains(eventId)) return;
        // Keep the stored set of shown ids bounded.
        if (shown.size() >= 500) shown = new HashSet<>(new ArrayList<>(shown).subList(0, 400));
        // Pruning keeps 400 ids in HashSet iteration order, not by age, and runs before this event's
        // id is added, so that id always stays. A dropped id that arrives again is shown again.
        shown.add(eventId);
        // The id is saved before notifying, so a later failure in this method will not cause the
        // event to be shown again.
        prefs.edit().putStringSet(key, shown).apply();

        // Channels exist only from Android 8.0; on older versions the builder's priority alone
        // sets importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "الواحة — إشعارات الموظف",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("إشعارات حساب الموظف الدائم فقط");
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }
        }

        // Masking clears the sign bit so the id is never negative: a hash of -5 becomes
        // 2147483643. The one remaining 0 is mapped to 1.
        String notificationKey = "accountant:" + accountId + ":" + eventId;
        int id = notificationKey.hashCode() & 0x7fffffff;
        if (id == 0) id = 1;
        // Using the notification id as the request code gives each event its own PendingIntent.
        // FLAG_UPDATE_CURRENT then cannot overwrite another notification's target_url extra.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) launch.putExtra("alsaedy_target_url", event.optString("target_url", ""));
        PendingIntent pendingIntent = launch == null ? null : PendingIntent.getActivity(
                context,
                id,
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The same body text, or its default, fills both the collapsed line and the expanded
        // style. Private visibility hides the content on a secure lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setColor(0xFF570067)
                .setContentTitle(event.optString("title", "تحديث في الواحة"))
                .setContentText(event.optString("body", "يوجد تغيير جديد في حسابك."))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        event.optString("body", "يوجد تغيير جديد في حسابك.")
                ))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (pendingIntent != null) builder.setContentIntent(pendingIntent);
        // Posting again under an existing id replaces that notification rather than adding a
        // second one.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
