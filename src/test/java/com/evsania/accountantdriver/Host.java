package com.evsania.accountantdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that a phone has and Robolectric lacks, shared by the start and the tests: an
 * installed WebView package, a ServiceWorkerController, a validated network, and the manifest's
 * content providers created at process start. Then MainActivity is launched as Android's launcher
 * starts it, and the plugin is called as the page calls it.
 */
final class Host {
  private Host() {}

  static ActivityController<MainActivity> launch(String targetUrl) {
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
    shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
    // Each launch is a new process: nothing of an earlier one's start-up stays, and its work ends
    // before this one starts, so no earlier poll reaches this one's portal or WorkManager.
    WorkManagerImpl earlier = WorkManagerImpl.getInstance();
    if (earlier != null) {
      Futures.getUnchecked(earlier.cancelAllWork().getResult());
      ThreadPoolExecutor workers = (ThreadPoolExecutor) earlier.getConfiguration().getExecutor();
      while (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()) LockSupport.parkNanos(10_000_000);
    }
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    Robolectric.setupContentProvider(InitializationProvider.class);
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (targetUrl != null) launch.putExtra("alsaedy_target_url", targetUrl);
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  /**
   * Calls the AppNotifications plugin as the page does, through the WebView's androidBridge, and
   * returns the answer that the WebView then evaluates.
   */
  static String callPlugin(MainActivity activity, String method, String options) {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler page = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\"AppNotifications\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
    shadowOf(plugins.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /** The system WebView's service worker controller, which Robolectric's WebView lacks. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
