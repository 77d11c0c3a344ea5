package com.obvino.mobile.calls;

import java.util.Locale;

/**
 * Pure rules for the incoming-call surfaces (ring screen, notification, Telecom),
 * framework-free like ShellPolicy; nothing here imports android.*.
 */
public final class CallPolicy {

    private CallPolicy() {}

    /** The pushed caller name, trimmed; a missing or blank name falls back to "Someone". */
    public static String callerName(String invitedByName) {
        String name = invitedByName == null ? "" : invitedByName.trim();
        return name.isEmpty() ? "Someone" : name;
    }

    /**
     * {title, text} for a ringing call. More than two participants make a group call; a missing
     * or non-numeric count reads as a one-to-one call.
     */
    public static String[] copy(String callerOrRawName, String participantCount) {
        String caller = callerName(callerOrRawName);
        int count = 0;
        try {
            count = Integer.parseInt(participantCount == null ? "" : participantCount.trim());
        } catch (NumberFormatException ignored) {
            // Missing or not a number: a one-to-one call.
        }
        if (count > 2) {
            return new String[] {"Incoming group call", caller + " invited you · " + count + " people"};
        }
        return new String[] {"Incoming call", caller + " is calling you"};
    }

    /** Initials of the first and last word, upper-cased: "ada byron lovelace" gives "AL". */
    public static String initials(String caller) {
        String[] words = callerName(caller).split("\\s+");
        StringBuilder out = new StringBuilder().appendCodePoint(words[0].codePointAt(0));
        if (words.length > 1) {
            out.appendCodePoint(words[words.length - 1].codePointAt(0));
        }
        return out.toString().toUpperCase(Locale.ROOT);
    }

    /** Telecom rings only where the self-managed account exists (API 26+) and is registered. */
    public static boolean useTelecom(int sdkInt, boolean accountReady) {
        return sdkInt >= 26 && accountReady;
    }
}
