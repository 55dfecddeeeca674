/*
 * Exposes the notification methods called from the web layer and owns the stored account identity
 * that the background worker relies on. configure checks a 64-hex token, an endpoint, a positive
 * account id, the scope "accountant" and the courier type "employee". It stores them in PREFS and
 * schedules AppNotificationsWorker as unique periodic work that polls about every 15 minutes while
 * the network is connected. showNotifications posts events supplied by the caller, but only when
 * the call's identity matches what configure stored. clearAccountState is shared with the worker:
 * it cancels the polling, removes posted notifications, wipes both preference files and stops
 * location tracking.
 */
package com.evsania.accountantdriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppNotifications")
public class AppNotificationsPlugin extends Plugin {
    static final String PREFS = "AccountantAppNotifications";
    static final String WORK_NAME = "accountant-app-notification-poll-v2";
    static final String ALERT_PREFS = "EvsaniaCourierShipmentAlerts";
    static final String SHOWN_ALERT_IDS = "shownAlertIds";
    static final String ACCOUNT_KEY = "account_id";
    static final String SCOPE_KEY = "app_scope";
    static final String COURIER_KEY = "courier_type";
    static final String EXPECTED_SCOPE = "accountant";

    /**
     * Only MainActivity is asked to prompt for permission; any other activity skips the prompt.
     * The result is the enabled state read right after that call.
     */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).requestNotificationPermission();
        }

        JSObject result = new JSObject();
        result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        String token = call.getString("token", "");
        String url = call.getString("url", "");
        String appScope = call.getString("appScope", "");
        String courierType = call.getString("courierType", "");
        Integer accountId = call.getInt("accountId");
        // Any failed check rejects without touching stored state. The token needs exactly 64 hex
        // characters, so 63 or 65 fail, and a null or zero accountId fails too.
        if (!token.matches("[a-fA-F0-9]{64}") || !TrustedUrls.isNotificationEndpoint(url)
                || accountId == null || accountId < 1 || !EXPECTED_SCOPE.equals(appScope)
                || !"employee".equals(courierType)) {
            call.reject("هوية الحساب أو تطبيق الإشعارات غير صالحة");
            return;
        }

        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int previousAccountId = prefs.getInt(ACCOUNT_KEY, 0);
        String previousScope = prefs.getString(SCOPE_KEY, "");
        String previousCourierType = prefs.getString(COURIER_KEY, "");
        // Stored defaults of 0 and "" mean nothing was configured yet, so a first configure wipes
        // nothing. Switching from account 7 to 9 clears account 7's notifications first; this must
        // run before the new id is written, because clearAccountState reads the old id from PREFS.
        if ((previousAccountId > 0 && previousAccountId != accountId)
                || (!previousScope.isEmpty() && !previousScope.equals(appScope))
                || (!previousCourierType.isEmpty() && !previousCourierType.equals(courierType))) {
            clearAccountState(context, true);
        }
        // The token is saved lowercased, so mixed-case input reaches the worker's Authorization
        // header in lowercase.
        prefs.edit()
                .putString("token", token.toLowerCase())
                .putString("url", url)
                .putInt(ACCOUNT_KEY, accountId)
                .putString(SCOPE_KEY, appScope)
                .putString(COURIER_KEY, courierType)
                .apply();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                AppNotificationsWorker.class, 15, TimeUnit.MINUTES
        )
                .setConstraints(constraints)
                .build();
        // The unique WORK_NAME with UPDATE means repeated configure calls reuse one scheduled job
        // instead of stacking several.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
        );
        call.resolve();
    }

    @PluginMethod
    public void showNotifications(PluginCall call) {
        Integer accountId = call.getInt("accountId");
        String appScope = call.getString("appScope", "");
        String courierType = call.getString("courierType", "");
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A stored id of 0 never equals a valid accountId, so this also rejects every call made
        // before configure or after unregister.
        if (accountId == null || accountId < 1 || prefs.getInt(ACCOUNT_KEY, 0) != accountId
                || !EXPECTED_SCOPE.equals(appScope) || !appScope.equals(prefs.getString(SCOPE_KEY, ""))
                || !"employee".equals(courierType) || !courierType.equals(prefs.getString(COURIER_KEY, ""))) {
            call.reject("تم تجاهل إشعار يخص حسابًا أو تطبيقًا آخر");
            return;
        }
        // Entries that are not JSON objects are skipped; duplicates and gating are handled inside
        // AppNotificationsWorker.show.
        JSArray events = call.getArray("events", new JSArray());
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event != null) {
                AppNotificationsWorker.show(getContext(), event, accountId);
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        clearAccountState(getContext(), true);
        call.resolve();
    }

    /**
     * Also called by the worker when the server or stored values no longer match the account,
     * which cancels the worker's own unique work.
     */
    static void clearAccountState(Context context, boolean stopTracking) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read before PREFS is cleared further down, since the alert-set key and notification ids
        // depend on this account id.
        int accountId = prefs.getInt(ACCOUNT_KEY, 0);
        SharedPreferences alerts = context.getSharedPreferences(ALERT_PREFS, Context.MODE_PRIVATE);
        Set<String> alertIds = alerts.getStringSet(
                SHOWN_ALERT_IDS + ":" + accountId,
                Collections.emptySet()
        );
        for (String eventId : alertIds) {
            // Same key and id formula as AppNotificationsWorker.show, so each stored event id maps
            // back to the exact notification that was posted.
            String notificationKey = "accountant:" + accountId + ":" + eventId;
            int notificationId = notificationKey.hashCode() & 0x7fffffff;
            if (notificationId == 0) notificationId = 1;
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
        // Clears the shown-id sets of every account in ALERT_PREFS, not just the current one.
        alerts.edit().clear().apply();

        prefs.edit().clear().apply();
        // Every caller passes true. This stops the background geolocation service by class
        // name and clears its stored watcher state.
        if (stopTracking) {
            Intent tracking = new Intent();
            tracking.setClassName(context, "com.capgo.capacitor_background_geolocation.BackgroundGeolocationService");
            context.stopService(tracking);
            context.getSharedPreferences("CapgoBackgroundGeolocationWatcher", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
