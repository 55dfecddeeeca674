/*
 * Robolectric tests that call the AppNotifications plugin the way the page does, through
 * Host.callPlugin, and check both the JSON it answers and what it leaves behind. That means the
 * preferences under PREFS and ALERT_PREFS, the notifications on the shadow NotificationManager,
 * and the unique periodic poll named WORK_NAME. Each test starts with Host.launch, which clears
 * the previous test's WorkManager. Each test calls configure before showNotifications or
 * unregister, since showNotifications is checked against the stored account. The helpers identity,
 * stored and notifications are package-visible because AppNotificationsWorkerTest reuses them.
 */
package com.evsania.accountantdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsPluginTest {
  /**
   * Sixty-four lowercase hex characters. identity() sends it upper-cased, yet the stored token
   * must equal this value, so configure lowercases it; cutting it down to "ab" is one of the
   * refused inputs.
   */
  static final String TOKEN = "ab".repeat(32);
  /**
   * A JSON member, not a whole object, for show() to splice into the options. Of its three events
   * only the two with an id are expected to be posted; one target is a query and one a path, both
   * relative to the portal.
   */
  private static final String EVENTS = "\"events\":[{\"id\":\"e1\",\"title\":\"راتب\",\"body\":\"صرف الراتب\",\"target_url\":\"?payroll=1\"},"
      + "{\"id\":\"e2\",\"title\":\"عهدة\",\"body\":\"عهدة جديدة\",\"target_url\":\"/custody\"},{\"title\":\"no id\"}]";

  /**
   * Options for configure; accountId is the part tests vary, 8 to switch to another account and 0
   * to be refused.
   */
  static String identity(int accountId) {
    return "{\"token\":\"" + TOKEN.toUpperCase() + "\",\"url\":\"https://portal.example/?api=app_notifications_native\","
        + "\"accountId\":" + accountId + ",\"appScope\":\"accountant\",\"courierType\":\"employee\"}";
  }

  /**
   * identity() holds one closing brace, at its end, so replacing it appends the events as one more
   * member of the same object, e.g. ...,"courierType":"employee","events":[...]}.
   */
  private static String show(MainActivity activity, String identity, String events) {
    return Host.callPlugin(activity, "showNotifications", identity.replace("}", "," + events + "}"));
  }

  static SharedPreferences stored(Context context) {
    return context.getSharedPreferences(AppNotificationsPlugin.PREFS, Context.MODE_PRIVATE);
  }

  static ShadowNotificationManager notifications(Context context) {
    return shadowOf(context.getSystemService(NotificationManager.class));
  }

  /**
   * get() blocks until WorkManager has the list of work enqueued under the unique name.
   */
  private static List<WorkInfo> polls(Context context) throws Exception {
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork(AppNotificationsPlugin.WORK_NAME).get();
  }

  @Test
  public void requestPermissionAsksOnceAndResolvesEnabled() {
    MainActivity activity = Host.launch(null).get();
    // The first call asks for POST_NOTIFICATIONS and resolves with enabled true.
    assertTrue(Host.callPlugin(activity, "requestPermission", "{}").contains("\"data\":{\"enabled\":true}"));
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    // A second call raises no new request: the last request is still the same object.
    Host.callPlugin(activity, "requestPermission", "{}");
    assertSame(asked, shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void configureStoresTheIdentityAndSchedulesOnePoll() throws Exception {
    MainActivity activity = Host.launch(null).get();
    assertTrue(Host.callPlugin(activity, "configure", identity(7)).contains("\"success\":true"));
    // Configuring again with the same identity must still leave a single poll, so the unique work
    // is not doubled.
    Host.callPlugin(activity, "configure", identity(7));
    SharedPreferences prefs = stored(activity);
    assertEquals(TOKEN, prefs.getString("token", ""));
    assertEquals(7, prefs.getInt(AppNotificationsPlugin.ACCOUNT_KEY, 0));
    List<WorkInfo> polls = polls(activity);
    assertEquals(1, polls.size());
    assertFalse(polls.get(0).getState().isFinished());
    assertEquals(NetworkType.CONNECTED, polls.get(0).getConstraints().getRequiredNetworkType());
    // The poll repeats every 15 minutes and waits for a connected network.
    assertEquals(TimeUnit.MINUTES.toMillis(15), polls.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
  }

  @Test
  public void configureRejectsEachBadField() throws Exception {
    MainActivity activity = Host.launch(null).get();
    String good = identity(7);
    // Six refused inputs in turn: a two-character token, a URL whose api query is altered, account
    // 0, scope "driver", courier type "courier", and an empty object; each must get the plugin's
    // rejection text.
    for (String bad : new String[] {good.replace(TOKEN.toUpperCase(), "ab"), good.replace("notifications_native", "x"),
        identity(0), good.replace("accountant", "driver"), good.replace("employee", "courier"), "{}"}) {
      assertTrue(bad, Host.callPlugin(activity, "configure", bad).contains("هوية الحساب أو تطبيق الإشعارات غير صالحة"));
    }
    // Nothing is stored and no poll is enqueued for any of them, so validation comes before any
    // write.
    assertTrue(stored(activity).getAll().isEmpty());
    assertTrue(polls(activity).isEmpty());
  }

  @Test
  public void configureWipesOnlyAChangedIdentity() {
    MainActivity activity = Host.launch(null).get();
    Host.callPlugin(activity, "configure", identity(7));
    show(activity, identity(7), EVENTS);
    // Re-sending the same identity leaves the two posted notifications in place.
    Host.callPlugin(activity, "configure", identity(7));
    assertEquals(2, notifications(activity).size());
    // A different account removes them, empties ALERT_PREFS and stores the new account id.
    Host.callPlugin(activity, "configure", identity(8));
    assertEquals(0, notifications(activity).size());
    assertTrue(activity.getSharedPreferences(AppNotificationsPlugin.ALERT_PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
    assertEquals(8, stored(activity).getInt(AppNotificationsPlugin.ACCOUNT_KEY, 0));
  }

  @Test
  public void showNotificationsPostsEachEventOnceWithItsTarget() {
    MainActivity activity = Host.launch(null).get();
    Host.callPlugin(activity, "configure", identity(7));
    assertTrue(show(activity, identity(7), EVENTS).contains("\"success\":true"));
    List<Notification> posted = notifications(activity).getAllNotifications();
    assertEquals(2, posted.size());
    for (Notification notification : posted) {
      // The tap intent carries the event's target_url under alsaedy_target_url; posting order is
      // not fixed, so the expected values are picked by title.
      Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
      String title = notification.extras.getString(Notification.EXTRA_TITLE);
      assertEquals("راتب".equals(title) ? "?payroll=1" : "/custody", tap.getStringExtra("alsaedy_target_url"));
      assertEquals("راتب".equals(title) ? "صرف الراتب" : "عهدة جديدة", notification.extras.getString(Notification.EXTRA_TEXT));
    }
    // Even with the tray emptied, the same events are not posted again, so delivered events are
    // remembered apart from what is on screen.
    activity.getSystemService(NotificationManager.class).cancelAll();
    show(activity, identity(7), EVENTS);
    assertEquals(0, notifications(activity).size());
  }

  @Test
  public void showNotificationsRejectsAnotherIdentity() {
    MainActivity activity = Host.launch(null).get();
    Host.callPlugin(activity, "configure", identity(7));
    String good = identity(7);
    // Another account, scope or courier type than the configured one gets the ignore text, and
    // none of the events is posted.
    for (String other : new String[] {identity(8), good.replace("accountant", "driver"), good.replace("employee", "courier")}) {
      assertTrue(other, show(activity, other, EVENTS).contains("تم تجاهل إشعار يخص حسابًا أو تطبيقًا آخر"));
    }
    assertEquals(0, notifications(activity).size());
  }

  @Test
  public void unregisterCancelsThePollAndClearsTheAccount() throws Exception {
    MainActivity activity = Host.launch(null).get();
    Host.callPlugin(activity, "configure", identity(7));
    show(activity, identity(7), EVENTS);
    // Seeds the geolocation watcher preferences so that their emptiness afterwards shows
    // unregister cleared them.
    activity.getSharedPreferences("CapgoBackgroundGeolocationWatcher", Context.MODE_PRIVATE).edit().putString("w", "1").commit();
    assertTrue(Host.callPlugin(activity, "unregister", "{}").contains("\"success\":true"));
    // unregister cancels the poll, removes posted notifications and empties all three preference
    // files.
    assertEquals(WorkInfo.State.CANCELLED, polls(activity).get(0).getState());
    assertEquals(0, notifications(activity).size());
    for (String prefs : new String[] {AppNotificationsPlugin.PREFS, AppNotificationsPlugin.ALERT_PREFS, "CapgoBackgroundGeolocationWatcher"}) {
      assertTrue(prefs, activity.getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll().isEmpty());
    }
    // It also stops the background geolocation service.
    assertEquals("com.capgo.capacitor_background_geolocation.BackgroundGeolocationService",
        shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
  }
}
