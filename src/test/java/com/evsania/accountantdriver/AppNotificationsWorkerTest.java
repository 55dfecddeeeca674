/*
 * Robolectric tests that let WorkManager run the poll that configure schedules. Each run goes
 * against a portal server on this machine that each test sets up with accounts, queued events or a
 * faulty next answer. awaitPoll waits until a run has settled. After that, a test moves the shadow
 * clock forward (15 minutes for the next period, 1 minute for a retry) and waits again. The
 * portal's request count shows whether a run reached the network, and the stored preferences and
 * posted notifications show what it did.
 */
package com.evsania.accountantdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsWorkerTest {
  private static final String TOKEN = AppNotificationsPluginTest.TOKEN;
  private PortalStub portal;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    activity = Host.launch(null).get();
    portal = new PortalStub();
  }

  @After
  public void stopPortal() {
    // Stopping with no delay frees port 443 for the next test's server.
    portal.stop();
  }

  /**
   * Waits until WorkManager has run the due poll, and answers its state then. A wipe cancels the
   * poll before it clears the stored account, so a cancelled poll has run once that is cleared too.
   */
  private WorkInfo awaitPoll() throws Exception {
    // At most 1000 rounds of a 20 ms sleep, so a run that never settles fails after roughly 20
    // seconds or more.
    for (int i = 0; i < 1000; i++) {
      WorkInfo info = WorkManager.getInstance(activity)
          .getWorkInfosForUniqueWork(AppNotificationsPlugin.WORK_NAME).get().get(0);
      // The first case is a wipe that has finished. The second is a run that ended with its next
      // attempt scheduled after the shadow clock's now, either the next period or a retry.
      if (info.getState() == WorkInfo.State.CANCELLED && AppNotificationsPluginTest.stored(activity).getAll().isEmpty()
          || info.getState() == WorkInfo.State.ENQUEUED
          && info.getNextScheduleTimeMillis() > ShadowSystem.currentTimeMillis()) return info;
      Thread.sleep(20);
      // Runs what is queued on the main looper, which the poll's progress may wait on.
      shadowOf(Looper.getMainLooper()).idle();
    }
    throw new AssertionError("the poll did not run");
  }

  /**
   * Each configure enqueues the poll, so its first run is due at once.
   */
  private WorkInfo configureAndPoll() throws Exception {
    Host.callPlugin(activity, "configure", AppNotificationsPluginTest.identity(7));
    return awaitPoll();
  }

  @Test
  public void thePollPostsEachQueuedEventOnce() throws Exception {
    // Both events are handed out by the first request and none by the next.
    portal.addAccount(TOKEN, 7, "accountant", "employee");
    portal.queue(TOKEN, "{\"id\":\"p1\",\"title\":\"راتب\",\"body\":\"صرف الراتب\",\"target_url\":\"?payroll=1\"}");
    portal.queue(TOKEN, "{\"id\":\"p2\",\"title\":\"عهدة\",\"body\":\"عهدة جديدة\",\"target_url\":\"/custody\"}");
    configureAndPoll();
    // One request posts both events.
    assertEquals(1, portal.requests());
    assertEquals(2, AppNotificationsPluginTest.notifications(activity).size());
    // Fifteen minutes makes the next periodic run due; it makes a second request, gets no events
    // and posts nothing more.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    awaitPoll();
    assertEquals(2, portal.requests());
    assertEquals(2, AppNotificationsPluginTest.notifications(activity).size());
  }

  @Test
  public void aRefusedTokenAnotherIdentityOrBadStoredValuesWipeTheAccount() throws Exception {
    // No account on the portal yet: the 401 answer wipes the account and cancels the poll.
    assertEquals(WorkInfo.State.CANCELLED, configureAndPoll().getState());
    assertTrue(AppNotificationsPluginTest.stored(activity).getAll().isEmpty());
    portal.addAccount(TOKEN, 7, "accountant", "employee");
    // A 403 wipes too.
    portal.failNext(403, "{\"error\":\"forbidden\"}");
    assertEquals(WorkInfo.State.CANCELLED, configureAndPoll().getState());
    assertTrue(AppNotificationsPluginTest.stored(activity).getAll().isEmpty());
    // The portal's user id 9 differs from the configured 7, so the answer belongs to another
    // identity.
    portal.addAccount(TOKEN, 9, "accountant", "employee");
    assertEquals(WorkInfo.State.CANCELLED, configureAndPoll().getState());
    assertTrue(AppNotificationsPluginTest.stored(activity).getAll().isEmpty());
    portal.addAccount(TOKEN, 7, "accountant", "employee");
    configureAndPoll();
    // Tampering with the stored scope after a good run makes the next run wipe without a request:
    // four requests in all, one per configure.
    AppNotificationsPluginTest.stored(activity).edit().putString(AppNotificationsPlugin.SCOPE_KEY, "driver").commit();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    assertEquals(WorkInfo.State.CANCELLED, awaitPoll().getState());
    assertTrue(AppNotificationsPluginTest.stored(activity).getAll().isEmpty());
    assertEquals(4, portal.requests());
  }

  @Test
  public void anotherStatusOrABodyThatIsNotJsonRetries() throws Exception {
    portal.addAccount(TOKEN, 7, "accountant", "employee");
    // A 503 leaves the run for a retry, counted as one attempt.
    portal.failNext(503, "busy");
    assertEquals(1, configureAndPoll().getRunAttemptCount());
    // A 200 whose body is not JSON also retries; one minute on the shadow clock makes that retry
    // due.
    portal.failNext(200, "<html>maintenance</html>");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    assertEquals(2, awaitPoll().getRunAttemptCount());
    assertEquals(2, portal.requests());
    // The account stays stored through both retries.
    assertEquals(7, AppNotificationsPluginTest.stored(activity).getInt(AppNotificationsPlugin.ACCOUNT_KEY, 0));
  }

  @Test
  public void notificationsOffOrNothingStoredSucceedWithoutARequest() throws Exception {
    portal.addAccount(TOKEN, 7, "accountant", "employee");
    // With notifications turned off, the run succeeds with no retry and no request.
    AppNotificationsPluginTest.notifications(activity).setNotificationsEnabled(false);
    WorkInfo poll = configureAndPoll();
    assertEquals(0, poll.getRunAttemptCount());
    AppNotificationsPluginTest.notifications(activity).setNotificationsEnabled(true);
    // With the token removed the same holds; the portal is never asked.
    AppNotificationsPluginTest.stored(activity).edit().remove("token").commit();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    assertEquals(0, awaitPoll().getRunAttemptCount());
    assertEquals(0, portal.requests());
  }
}
