package com.obvino.mobile.surfaces;

/**
 * Pure texts for the native surfaces (ongoing-call notification, inline reply), framework-free
 * so they can be unit tested on the JVM; nothing here imports android.*.
 */
public final class SurfacesPolicy {

    private SurfacesPolicy() {}

    /** The ongoing call's title, trimmed; blank or missing falls back to "ObviNo call". */
    public static String callTitle(String title) {
        return title == null || title.trim().isEmpty() ? "ObviNo call" : title.trim();
    }

    /**
     * What the ongoing-call notification says: the kind of call, whether it is still connecting
     * or reconnecting, and whether the microphone is muted. Any other state reads as live.
     */
    public static String callSubtitle(String state, boolean muted, boolean video) {
        String text = video ? "Video call" : "Voice call";
        if ("connecting".equals(state)) text += ", connecting";
        if ("reconnecting".equals(state)) text += ", reconnecting";
        return muted ? text + ", muted" : text;
    }

    /** The label of the control that flips the microphone: "Unmute" while muted. */
    public static String muteLabel(boolean muted) {
        return muted ? "Unmute" : "Mute";
    }

    /**
     * The inline reply's User-Agent, e.g. "ObviNo-Android/1.4.0 (Android 15)"; a missing version
     * or release leaves its part out.
     */
    public static String replyUserAgent(String version, String release) {
        String agent = "ObviNo-Android";
        if (version != null && !version.trim().isEmpty()) agent += "/" + version.trim();
        if (release != null && !release.trim().isEmpty()) agent += " (Android " + release.trim() + ")";
        return agent;
    }
}
