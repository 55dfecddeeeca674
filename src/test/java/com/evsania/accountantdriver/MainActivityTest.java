/*
 * Robolectric tests of MainActivity as Host.launch starts it: the portal page it loads, the
 * AppNotifications plugin and AlsaedyNative interface it registers, and its payroll shortcut.
 * Notification and shortcut targets arrive as the alsaedy_target_url extra of the launch or a new
 * intent. They are loaded only when TrustedUrls resolves them onto the portal. Back presses go to
 * the WebView first. The AlsaedyNative methods are called by reflection, and their answers are
 * read back as the JavaScript the activity evaluates in the WebView.
 */
package com.evsania.accountantdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The portal root; accepted relative targets resolve against it.
   */
  private static final String PORTAL = "https://portal.example/";

  /**
   * Looks up a method with one String parameter per argument, so every argument must be a String
   * or null; setAccessible lets the call through when the interface's class is not public.
   */
  private static void callNative(MainActivity activity, String method, Object... args) throws Exception {
    Object page = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AlsaedyNative");
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    Method call = page.getClass().getMethod(method, types);
    call.setAccessible(true);
    call.invoke(page, args);
  }

  @Test
  public void launchLoadsThePortalWithItsBridgesAndThePayrollShortcut() {
    MainActivity activity = Host.launch(null).get();
    WebView webView = activity.getBridge().getWebView();
    // With no target the portal root itself is loaded.
    assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertNotNull(activity.getBridge().getPlugin("AppNotifications"));
    assertNotNull(shadowOf(webView).getJavascriptInterface("AlsaedyNative"));
    List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
    // Exactly one dynamic shortcut, opening ?payroll=1 through the same extra that notifications
    // use.
    assertEquals(1, shortcuts.size());
    assertEquals("accountant_payroll", shortcuts.get(0).getId());
    assertEquals("مرتبي", shortcuts.get(0).getShortLabel().toString());
    assertEquals("?payroll=1", shortcuts.get(0).getIntent().getStringExtra("alsaedy_target_url"));
    assertEquals(R.mipmap.ic_launcher, shortcuts.get(0).getIcon().getResId());
  }

  @Test
  public void aTargetFromALaunchOrNewIntentLoadsOnlyWhenTrusted() {
    ActivityController<MainActivity> controller = Host.launch("?payroll=1");
    ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
    // A launch target is resolved and loaded, and the extra is then removed from the activity's
    // intent.
    assertEquals(PORTAL + "?payroll=1", webView.getLastLoadedUrl());
    assertFalse(controller.get().getIntent().hasExtra("alsaedy_target_url"));

    // A leading slash is taken from the portal root: "/shipments/5" gives PORTAL + "shipments/5".
    controller.newIntent(new Intent().putExtra("alsaedy_target_url", "/shipments/5"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PORTAL + "shipments/5", webView.getLastLoadedUrl());
    // A blank target and one on another host leave the loaded page as it was.
    for (String target : new String[] {"  ", "https://evil.example/"}) {
      controller.newIntent(new Intent().putExtra("alsaedy_target_url", target));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(PORTAL + "shipments/5", webView.getLastLoadedUrl());
    }
  }

  @Test
  public void trustedUrlsAcceptOnlyThePortalOverHttps() {
    // Surrounding spaces are trimmed before resolving.
    assertEquals(PORTAL + "?a=1", TrustedUrls.resolveNotificationTarget(" ?a=1 "));
    assertEquals(PORTAL + "x/y", TrustedUrls.resolveNotificationTarget("/x/y"));
    // The host matches regardless of case, and the URL is returned as given.
    assertEquals("https://PORTAL.example/z", TrustedUrls.resolveNotificationTarget("https://PORTAL.example/z"));
    // Refused: null, empty, "??a", a scheme-relative URL, plain http, an explicit port, user info,
    // a longer host, a javascript: URL and a broken percent escape.
    for (String target : new String[] {null, "", "??a", "//evil.example/", "http://portal.example/",
        "https://portal.example:8443/", "https://me@portal.example/", "https://portal.example.evil/",
        "javascript:alert(1)", "https://portal.example/%zz"}) {
      assertNull(target, TrustedUrls.resolveNotificationTarget(target));
    }
  }

  @Test
  public void backGoesBackInTheWebViewElseFinishes() {
    MainActivity activity = Host.launch(null).get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // While the WebView can go back, back calls goBack and the activity stays.
    webView.setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, webView.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    // Once it cannot, back finishes the activity without calling goBack.
    webView.setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, webView.getGoBackInvocations());
    assertTrue(activity.isFinishing());
    // Where the task only moves to the back, back goes back in the WebView again on return.
    webView.setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(2, webView.getGoBackInvocations());
  }

  @Test
  public void openAppSettingsShowsThisAppsDetails() throws Exception {
    MainActivity activity = Host.launch(null).get();
    callNative(activity, "openAppSettings");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    // The data is a package: URI naming this app's package.
    assertEquals("package:com.evsania.accountantdriver", started.getDataString());
  }

  @Test
  public void startSpeechSendsTheFirstMatchToThePageOnce() throws Exception {
    MainActivity activity = Host.launch(null).get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    callNative(activity, "startSpeech", "note_1");
    // startSpeech starts the speech recognizer for a result, asking for the ar-EG language.
    Intent recognizer = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
    assertEquals("ar-EG", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
        new ArrayList<>(Arrays.asList("مرحبا", "مرحبًا")));
    // Of the two matches, only the first is sent, as an alsaedySpeechResult event carrying the
    // request id and an empty error.
    shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, result);
    String event = webView.getLastEvaluatedJavascript();
    assertTrue(event, event.contains("'alsaedySpeechResult',{detail:{requestId:\"note_1\",text:\"مرحبا\",error:\"\"}}"));
    // A second result for the same request adds nothing, so the request is dropped after its first
    // answer.
    shadowOf(activity).receiveResult(recognizer, Activity.RESULT_CANCELED, null);
    assertEquals(event, webView.getLastEvaluatedJavascript());
  }

  @Test
  public void startSpeechNeedsAValidIdAndAPortalPageAndReportsErrors() throws Exception {
    MainActivity activity = Host.launch(null).get();
    ShadowActivity shadow = shadowOf(activity);
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // A null, empty, space-containing or 49-character id starts nothing.
    for (String id : new String[] {null, "", "bad id", "x".repeat(49)}) {
      callNative(activity, "startSpeech", id);
      assertNull(id, shadow.getNextStartedActivityForResult());
    }
    // A page on another host may not start speech either.
    activity.getBridge().getWebView().loadUrl("https://evil.example/");
    callNative(activity, "startSpeech", "note_2");
    assertNull(shadow.getNextStartedActivityForResult());

    activity.getBridge().getWebView().loadUrl(PORTAL);
    callNative(activity, "startSpeech", "note_3");
    // Cancelling the recognizer reports an empty text with an error message.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertTrue(webView.getLastEvaluatedJavascript().contains(
        "requestId:\"note_3\",text:\"\",error:\"لم يصل نص من الميكروفون. حاول مرة أخرى\""));

    // With activity checks on, starting the recognizer fails because no activity resolves it, and
    // the error is reported at once with another message.
    shadowOf(activity.getApplication()).checkActivities(true);
    callNative(activity, "startSpeech", "note_4");
    assertTrue(webView.getLastEvaluatedJavascript().contains(
        "requestId:\"note_4\",text:\"\",error:\"خدمة الإملاء الصوتي غير متاحة على الجهاز\""));
  }
}
