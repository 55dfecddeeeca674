package com.evsania.accountantdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: mvn -q test -Dtest=Start [-Dtarget=?payroll=1] launches MainActivity as
 * the launcher does, optionally with a notification's or shortcut's target, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    MainActivity activity = Host.launch(System.getProperty("target")).get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    System.out.println("loaded: " + webView.getLastLoadedUrl());
    Map<String, Object> interfaces = ReflectionHelpers.getField(webView, "javascriptInterfaces");
    System.out.println("javascript interfaces: " + interfaces.keySet());
    for (ShortcutInfo shortcut : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
      System.out.println("shortcut: " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\" -> "
          + shortcut.getIntent().getStringExtra("alsaedy_target_url"));
    }
  }
}
