/*
 * Turns notification and shortcut targets into absolute URLs on the portal origin, returning null
 * for anything that would leave it.
 */
package com.evsania.accountantdriver;

import java.net.URI;

/**
 * Rules for the URLs that notification targets may open in the WebView.
 */
final class TrustedUrls {
  static final String ORIGIN = "https://portal.example/";
  static final String NOTIFICATION_ENDPOINT = ORIGIN + "?api=app_notifications_native";

  private TrustedUrls() {}

  static boolean isNotificationEndpoint(String url) {
    // Exact string match, so reordered or extra query text does not count.
    return NOTIFICATION_ENDPOINT.equals(url);
  }

  static String resolveNotificationTarget(String rawTarget) {
    if (rawTarget == null) return null;
    String target = rawTarget.trim();
    if (target.isEmpty()) return null;
    if (target.startsWith("?") && !target.startsWith("??")) {
      target = ORIGIN + target;
    } else if (target.startsWith("/") && !target.startsWith("//")) {
      target = ORIGIN.substring(0, ORIGIN.length() - 1) + target;
    }

    try {
      URI uri = URI.create(target);
      // Explicit ports and user info are rejected along with any other host or scheme.
      return "https".equalsIgnoreCase(uri.getScheme())
        && "portal.example".equalsIgnoreCase(uri.getHost())
        && uri.getPort() == -1
        && uri.getUserInfo() == null
          ? uri.toASCIIString()
          : null;
    } catch (IllegalArgumentException error) {
      return null;
    }
  }
}
