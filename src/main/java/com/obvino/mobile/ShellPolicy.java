package com.obvino.mobile;

import java.util.Collection;
import java.util.Locale;

/**
 * Pure policy decisions for the shell, framework-free so they can be unit
 * tested on the JVM; nothing here imports android.*.
 */
public final class ShellPolicy {

  /**
   * First-party hosts whose origins may be granted media capture without a
   * per-instance "Trusted origins" entry. The exact-origin comparison is the
   * gate; subdomains and paths never match.
   */
  static final String[] OWN_HOSTS = {
      "chatapp.example",
      "staging.chatapp.example",
      "dev-demo.chatapp.example",
  };

  /** Most shared files one share may deliver. */
  public static final int MAX_SHARED_FILES = 10;
  /** Per-file byte bound enforced by the copy loop. */
  public static final long MAX_SHARED_FILE_BYTES = 100L * 1024 * 1024;

  private ShellPolicy() {}

  /**
   * Maps a web media-capture resource to the Android runtime permission needed
   * to answer it, or null when there is nothing to acquire.
   */
  public static String osPermissionFor(String webResource) {
    // Other resources, such as protected media IDs, need no runtime permission and map to null.
    if ("android.webkit.resource.AUDIO_CAPTURE".equals(webResource)) {
      return "android.permission.RECORD_AUDIO";
    }
    if ("android.webkit.resource.VIDEO_CAPTURE".equals(webResource)) {
      return "android.permission.CAMERA";
    }
    return null;
  }

  /**
   * Canonical `protocol://host[:port]` form: lowercased, trailing slashes
   * stripped, default ports omitted so `HTTPS://Host:443/` equals `https://host`.
   * Bare origins only — anything carrying a path, userinfo, query, or fragment
   * is rejected with null.
   */
  public static String normalizeOrigin(String input) {
    if (input == null) return null;
    String s = input.trim().toLowerCase(Locale.US);
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    if (!s.startsWith("https://") && !s.startsWith("http://")) return null;
    String afterScheme = s.substring(s.indexOf("://") + 3);
    if (afterScheme.isEmpty()
        || afterScheme.contains("/") || afterScheme.contains("@")
        || afterScheme.contains("?") || afterScheme.contains("#")) {
      return null;
    }
    if (s.startsWith("https://") && s.endsWith(":443")) {
      s = s.substring(0, s.length() - 4);
    } else if (s.startsWith("http://") && s.endsWith(":80")) {
      s = s.substring(0, s.length() - 3);
    }
    return s;
  }

  /**
   * The media-permission gate: first-party hosts are trusted with the exact
   * `https` origin; a user's "Trusted origins" entry grants exactly the
   * normalized origin it names.
   */
  public static boolean isTrustedMediaOrigin(String url, Collection<String> localGrants) {
    String origin = normalizeOrigin(url);
    if (origin == null) return false;
    for (String host : OWN_HOSTS) {
      if (origin.equals("https://" + host)) return true;
    }
    if (localGrants == null) return false;
    for (String grant : localGrants) {
      // Grants are normalized on each call; a grant that fails normalization yields null and never
      // matches.
      if (origin.equals(normalizeOrigin(grant))) return true;
    }
    return false;
  }

  /**
   * Content-view padding, clamped non-negative; the bottom keeps at least the
   * keyboard height.
   */
  public static int[] contentPadding(int leftPx, int topPx, int rightPx,
                                     int bottomPx, int keyboardCoversPx) {
    return new int[] {
        Math.max(0, leftPx),
        Math.max(0, topPx),
        Math.max(0, rightPx),
        Math.max(Math.max(0, bottomPx), keyboardCoversPx),
    };
  }

  /**
   * Height of the opaque strip laid over the status bar: the top inset,
   * clamped to [0, statusBarPx]. Caps negatives, oversized insets, and bogus
   * maxima.
   */
  public static int topStripHeight(int topInsetPx, int statusBarPx) {
    // With inset 40 and status bar 24 the result is 24; a negative status bar height gives 0.
    return Math.max(0, Math.min(topInsetPx, Math.max(0, statusBarPx)));
  }

  /**
   * Whether a shared URI may be read and cached. Only foreign `content://`
   * URIs with an authority qualify: `file://` and unknown schemes are never
   * copied, and authorities starting with the app's own package are refused.
   */
  public static boolean isShareableUri(String scheme, String authority, String ownPackage) {
    if (scheme == null || !"content".equals(scheme.toLowerCase(Locale.US))) return false;
    if (authority == null || authority.isEmpty()) return false;
    if (ownPackage != null
        && authority.toLowerCase(Locale.US).startsWith(ownPackage.toLowerCase(Locale.US))) {
      return false;
    }
    return true;
  }

  /**
   * A shared file name safe to write under the cache: path components and
   * control characters stripped, reserved characters removed, leading dots
   * removed, and at most the last 120 characters kept.
   */
  public static String safeFileName(String raw, String fallback) {
    String name = raw == null ? "" : raw;
    // Whichever of '/' or '\' comes last ends the path, so only the final segment is kept.
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (slash >= 0) name = name.substring(slash + 1);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c < 0x20 || c == 0x7f) continue;
      if (":*?\"<>|".indexOf(c) >= 0) continue;
      out.append(c);
    }
    name = out.toString().trim();
    while (name.startsWith(".")) name = name.substring(1);
    if (name.isEmpty()) name = fallback == null || fallback.isEmpty() ? "shared-file" : fallback;
    // The tail is kept so the extension survives: a 130-character name loses its first 10
    // characters.
    if (name.length() > 120) name = name.substring(name.length() - 120);
    return name;
  }

  public static final int MIN_TEXT_ZOOM = 85;
  public static final int MAX_TEXT_ZOOM = 150;

  /**
   * Text zoom percentage from the system font scale. Missing/invalid input is
   * 100%; otherwise the result is clamped to [MIN_TEXT_ZOOM, MAX_TEXT_ZOOM].
   */
  public static int textZoomPercent(float fontScale) {
    // NaN, zero and negative scales fall back to 100.
    if (Float.isNaN(fontScale) || fontScale <= 0f) return 100;
    // Scale 1.3 gives 130; 2.0 is clamped to 150 and 0.8 to 85.
    return Math.min(MAX_TEXT_ZOOM, Math.max(MIN_TEXT_ZOOM, Math.round(fontScale * 100f)));
  }

  /**
   * Parses an `#RRGGBB` (made opaque) or `#AARRGGBB` value to a color int;
   * anything else → the supplied fallback.
   */
  public static int parseColor(String value, int fallback) {
    if (value == null) return fallback;
    String v = value.trim();
    if (!v.startsWith("#")) return fallback;
    String hex = v.substring(1);
    try {
      // The value is parsed as a long because 8-digit values can exceed int range; "#336699" gives
      // 0xFF336699.
      if (hex.length() == 6) return (int) (0xFF000000L | Long.parseLong(hex, 16));
      if (hex.length() == 8) return (int) Long.parseLong(hex, 16);
    } catch (NumberFormatException e) {
      return fallback;
    }
    // Hex of any other length returns the fallback.
    return fallback;
  }
}
