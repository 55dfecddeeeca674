/*
 * Hosts the Capacitor web app in a WebView and adds native helpers around it. onCreate registers
 * the notifications plugin, enables cookies, exposes a JavaScript object, routes back presses
 * through WebView history, opens any target URL carried by the launching intent and installs a
 * payroll shortcut. Launch, new-intent and shortcut targets are all resolved by TrustedUrls before
 * loading. Speech input is a round trip: the page calls startSpeech, the recognizer result arrives
 * in onActivityResult, and deliverSpeech dispatches it to the page as an event tagged with the
 * stored request id.
 */
package com.evsania.accountantdriver;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Request code that ties the recognizer result in onActivityResult back to startSpeech.
   */
  private static final int SPEECH_REQUEST = 8502;
  /**
   * Id of the single pending speech request; a newer startSpeech overwrites it, and deliverSpeech
   * clears it, so each id gets at most one reply.
   */
  private String speechRequestId = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the Capacitor bridge.
    registerPlugin(AppNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(getBridge().getWebView(), true);
    // Public methods marked @JavascriptInterface become callable from page scripts as
    // window.AlsaedyNative.
    getBridge().getWebView().addJavascriptInterface(new AlsaedyJavascriptBridge(), "AlsaedyNative");
    getOnBackPressedDispatcher().addCallback(
      this,
      new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
          if (getBridge() != null && getBridge().getWebView().canGoBack()) {
            getBridge().getWebView().goBack();
            return;
          }
          // The callback disables itself first so the re-dispatch falls through to the default
          // back handling instead of re-entering this method, then enables itself again because
          // the default may only move the task to the back.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    );
    handleNotificationIntent(getIntent());
    installPayrollShortcut();
  }

  private void installPayrollShortcut() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
    ShortcutManager manager = getSystemService(ShortcutManager.class);
    if (manager == null) return;
    try {
      Intent intent = new Intent(this, MainActivity.class);
      intent.setAction(Intent.ACTION_VIEW);
      intent.putExtra("alsaedy_target_url", "?payroll=1");
      ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "accountant_payroll")
        .setShortLabel("مرتبي")
        .setLongLabel("الراتب والمستحقات")
        .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
        .setIntent(intent)
        .build();
      manager.setDynamicShortcuts(Collections.singletonList(shortcut));
    } catch (RuntimeException e) {
      // Shortcuts are optional; failures are ignored and installation is tried again on the next start.
    }
  }

  private void handleNotificationIntent(Intent intent) {
    if (intent == null || getBridge() == null) return;
    String target = intent.getStringExtra("alsaedy_target_url");
    if (target == null || target.trim().isEmpty()) return;
    String safeUrl = TrustedUrls.resolveNotificationTarget(target);
    if (safeUrl == null) return;
    // Posting queues the load on the WebView's thread instead of loading inline during onCreate or
    // onNewIntent.
    getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(safeUrl));
    // Removing the extra keeps the same intent from loading the target again if it is handled a
    // second time.
    intent.removeExtra("alsaedy_target_url");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newer intent.
    setIntent(intent);
    handleNotificationIntent(intent);
  }

  private class AlsaedyJavascriptBridge {
    @JavascriptInterface
    public void openAppSettings() {
      // Interface methods are invoked on a WebView background thread, so the work is moved to the
      // UI thread.
      runOnUiThread(() -> {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
      });
    }

    @JavascriptInterface
    public void startSpeech(String requestId) {
      runOnUiThread(() -> {
        // Only ids of 1 to 48 letters, digits, underscores or hyphens are accepted, since the id
        // is echoed back into a script.
        if (requestId == null || !requestId.matches("[a-zA-Z0-9_-]{1,48}")) return;
        Uri page = Uri.parse(getBridge().getWebView().getUrl());
        // Speech is only started while the WebView shows an https page on portal.example.
        if (!"https".equals(page.getScheme()) || !"portal.example".equals(page.getHost())) return;
        speechRequestId = requestId;
        try {
          Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
          intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
          intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
          intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "تحدث لكتابة النص");
          startActivityForResult(intent, SPEECH_REQUEST);
        } catch (Exception error) {
          // If no recognizer can be started, the page still gets a reply with empty text and an
          // error message.
          deliverSpeech("", "خدمة الإملاء الصوتي غير متاحة على الجهاز");
        }
      });
    }
  }

  private void deliverSpeech(String text, String error) {
    if (speechRequestId == null || getBridge() == null) return;
    // The id is cleared before the script runs, so a repeated delivery finds null and returns.
    String requestId = speechRequestId;
    speechRequestId = null;
    // JSONObject.quote turns each value into a quoted, escaped string literal that is valid
    // JavaScript.
    String script = "window.dispatchEvent(new CustomEvent('alsaedySpeechResult',{detail:{requestId:" + JSONObject.quote(requestId) + ",text:" + JSONObject.quote(text) + ",error:" + JSONObject.quote(error) + "}}))";
    getBridge().getWebView().evaluateJavascript(script, null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != SPEECH_REQUEST) return;
    if (resultCode == RESULT_OK && data != null) {
      ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      // Only the first match is sent to the page.
      if (matches != null && !matches.isEmpty()) {
        deliverSpeech(matches.get(0), "");
        return;
      }
    }
    // Cancelled results, missing data and empty match lists all reach the page as an error with
    // empty text.
    deliverSpeech("", "لم يصل نص من الميكروفون. حاول مرة أخرى");
  }

  void requestNotificationPermission() {
    SharedPreferences prefs = getSharedPreferences("AccountantPermissionPrompts", MODE_PRIVATE);
    // Asks only on API 33 or higher, only while the permission is missing, and only once while the
    // stored flag stays set.
    if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("notificationsAsked", false) && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      prefs.edit().putBoolean("notificationsAsked", true).apply();
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 8501);
    }
  }

  @Override
  public void onPause() {
    // Flushing writes in-memory cookies to storage so the session survives if the process is
    // killed while paused.
    CookieManager.getInstance().flush();
    super.onPause();
  }
}
