/*
 * Turns the extras of a tapped-notification Intent into a URL for the app's web view, or null when
 * nothing matches. For chat messages it tries three things in order: a supplied deep link that
 * passes the host, path and section checks, then a link built from thread, contact and message
 * ids, then the plain chat section. Every other type is mapped by its screen name. All input
 * strings go through clean, so blank values count as missing.
 */
package com.qualevex.teammike.push;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public final class PushRouter {

    private static final String BASE = "https://coachapp.example/mobile-app-view/";
    private static final String CHAT_PATH = "/mobile-app-view/";

    private PushRouter() {}

    public static String destinationFromIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) return null;

        String type = clean(intent.getStringExtra("type"));
        String screen = clean(intent.getStringExtra("screen"));

        if (isChatMessage(type, screen)) {
            String trustedDeepLink = trustedChatDeepLink(intent.getStringExtra("deep_link"));
            if (trustedDeepLink != null) return trustedDeepLink;

            // The thread id may arrive under either key, and the first non-blank one wins: ("  ",
            // "t1") gives "t1".
            String threadId = firstNonEmpty(
                    intent.getStringExtra("thread_id"),
                    intent.getStringExtra("conversation_thread_id")
            );
            String contactUserId = clean(intent.getStringExtra("contact_user_id"));
            String messageId = clean(intent.getStringExtra("message_id"));

            String chatDestination = buildChatDestination(threadId, contactUserId, messageId);
            if (chatDestination != null) return chatDestination;

            return destinationForScreen("chat");
        }

        return destinationForScreen(screen);
    }

    private static boolean isChatMessage(String type, String screen) {
        return "chat_message".equalsIgnoreCase(type);
    }

    private static String trustedChatDeepLink(String raw) {
        String value = clean(raw);
        if (value == null) return null;

        Uri uri;
        try {
            // A path-only link such as "/mobile-app-view/?section=chat" is resolved against the
            // app's own https host before it is checked.
            if (value.startsWith("/")) {
                uri = Uri.parse("https://coachapp.example" + value);
            } else {
                uri = Uri.parse(value);
            }
        } catch (Exception e) {
            return null;
        }

        // The link is accepted only if the host check passes, the path is the view path with or
        // without a trailing slash, and section is "chat" in any case. Otherwise the caller falls
        // back to the ids.
        if (!isTrustedTeamMikeUrl(uri)) return null;

        String path = uri.getPath() == null ? "" : uri.getPath();
        if (!CHAT_PATH.equals(path) && !"/mobile-app-view".equals(path)) return null;

        String section = uri.getQueryParameter("section");
        if (!"chat".equalsIgnoreCase(section)) return null;

        // Rebuild the link on the canonical host, keeping all query parameters
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("coachapp.example")
                .path("mobile-app-view/");

        // Each value of a repeated parameter is appended on its own, so pairs like tag=a&tag=b
        // both survive the rebuild.
        for (String name : uri.getQueryParameterNames()) {
            for (String parameterValue : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, parameterValue);
            }
        }
        return builder.build().toString();
    }

    private static String buildChatDestination(String threadId, String contactUserId, String messageId) {
        String cleanThreadId = clean(threadId);
        String cleanContactUserId = clean(contactUserId);
        String cleanMessageId = clean(messageId);

        // Without a thread or contact there is no conversation to open, so a message id alone
        // yields null and the caller falls back to the plain chat section.
        if (cleanThreadId == null && cleanContactUserId == null) return null;

        Uri.Builder builder = Uri.parse(BASE).buildUpon()
                .appendQueryParameter("section", "chat");

        // Example: ("t1", null, "m9") yields the base URL with
        // ?section=chat&thread_id=t1&message_id=m9, and Uri.Builder encodes each value.
        if (cleanThreadId != null) builder.appendQueryParameter("thread_id", cleanThreadId);
        if (cleanContactUserId != null) builder.appendQueryParameter("contact_user_id", cleanContactUserId);
        if (cleanMessageId != null) builder.appendQueryParameter("message_id", cleanMessageId);

        return builder.build().toString();
    }

    static String firstNonEmpty(String first, String second) {
        String cleanFirst = clean(first);
        return cleanFirst != null ? cleanFirst : clean(second);
    }

    private static String clean(String value) {
        if (value == null) return null;
        String cleaned = value.trim();
        return cleaned.isEmpty() ? null : cleaned;
    }

    public static String destinationForScreen(String screen) {
        if (screen == null) return null;
        // Matching uses trimmed, locale-independent lower case, so "Training " maps to
        // section=fitness. Aliases share a section, and unknown names give null.
        switch (screen.trim().toLowerCase(Locale.ROOT)) {
            case "home": return BASE + "?section=home";
            case "chat": return BASE + "?section=chat";
            case "training":
            case "fitness": return BASE + "?section=fitness";
            case "nutrition":
            case "diete": return BASE + "?section=diete";
            case "account": return BASE + "?section=account";
            default: return null;
        }
    }

    public static boolean isTrustedTeamMikeUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // Accepts the exact host or any subdomain of it. The leading dot stops a host that merely
        // ends with the same letters from matching.
        boolean teamMikeHost = host.equals("coachapp.example") || host.endsWith(".coachapp.example");
        return (scheme.equals("https") || scheme.equals("http")) && teamMikeHost;
    }

    public static boolean isLikelyLogoutUrl(Uri uri) {
        if (!isTrustedTeamMikeUrl(uri)) return false;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        String query = uri.getQuery() == null ? "" : uri.getQuery().toLowerCase(Locale.ROOT);
        // Plain substring matches on the lowercased path or query, so "logout" anywhere counts.
        // URLs that fail the host check always return false.
        return path.contains("logout")
                || path.contains("log-out")
                || path.contains("signout")
                || query.contains("logout")
                || query.contains("log_out")
                || query.contains("signout");
    }
}
