/*
 * Checks how PushRouter.destinationFromIntent turns push extras into a page under the
 * mobile-app-view base, or into null when nothing matches. It also checks which URLs
 * isTrustedTeamMikeUrl and isLikelyLogoutUrl accept. For chat pushes, the order is a deep link on
 * the app host and path, then the thread ids, then the bare chat section.
 */
package com.qualevex.teammike.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRouterTest {

    private static final String BASE = "https://coachapp.example/mobile-app-view/";

    /**
     * Takes key and value pairs in turn, so an odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String route(String... pairs) {
        Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        return PushRouter.destinationFromIntent(intent);
    }

    @Test
    public void chatPushTakesATrustedChatLinkElseItsIdsElseTheChatSection() {
        // The relative deep link wins over the thread_id extra, and the result is made absolute on
        // the base.
        assertEquals(BASE + "?section=chat&thread_id=9",
                route("type", "chat_message", "deep_link", "/mobile-app-view?section=chat&thread_id=9", "thread_id", "1"));
        // A deep link on a host that only begins with the app host is ignored, so the route is
        // built from thread_id and message_id.
        assertEquals(BASE + "?section=chat&thread_id=42&message_id=3",
                route("type", "chat_message", "deep_link", "https://coachapp.example.other.test/mobile-app-view/?section=chat",
                        "thread_id", "42", "message_id", "3"));
        // A deep link to a non-chat section is also ignored; conversation_thread_id acts as the
        // thread id and contact_user_id is carried over.
        assertEquals(BASE + "?section=chat&thread_id=5&contact_user_id=8",
                route("type", "chat_message", "deep_link", BASE + "?section=home",
                        "conversation_thread_id", "5", "contact_user_id", "8"));
        // message_id without any thread id falls back to the bare chat section.
        assertEquals(BASE + "?section=chat", route("type", "chat_message", "message_id", "3"));
    }

    @Test
    public void screensAndTheirAliases() {
        // The screen value is trimmed and matched without case, and training maps to the fitness
        // section.
        assertEquals(BASE + "?section=fitness", route("screen", " Training "));
        assertEquals(BASE + "?section=diete", route("screen", "nutrition"));
        assertEquals(BASE + "?section=account", route("type", "reminder", "screen", "account"));
        // An unknown screen and an empty intent both give null, which makes MainActivity load
        // home.
        assertNull(route("screen", "settings"));
        assertNull(PushRouter.destinationFromIntent(new Intent()));
    }

    @Test
    public void trustedAndLogoutUrls() {
        assertTrue(PushRouter.isTrustedTeamMikeUrl(Uri.parse("https://m.coachapp.example/")));
        // The host must be the app host or end in a dot plus it; a bare suffix is rejected, and so
        // is a non-https scheme.
        assertFalse(PushRouter.isTrustedTeamMikeUrl(Uri.parse("https://evilcoachapp.example/")));
        assertFalse(PushRouter.isTrustedTeamMikeUrl(Uri.parse("ftp://coachapp.example/")));

        assertTrue(PushRouter.isLikelyLogoutUrl(Uri.parse("https://coachapp.example/accounts/log-out/")));
        // A sign-out hint counts in the path or the query, but only on the app host.
        assertTrue(PushRouter.isLikelyLogoutUrl(Uri.parse("https://coachapp.example/session?action=signout")));
        assertFalse(PushRouter.isLikelyLogoutUrl(Uri.parse("https://coachapp.example/mobile-app-view/")));
        assertFalse(PushRouter.isLikelyLogoutUrl(Uri.parse("https://other.example/logout")));
    }
}
