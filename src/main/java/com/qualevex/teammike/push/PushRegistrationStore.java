/*
 * Keeps push-notification registration state in one private preferences file so it survives
 * process restarts. A token arrives as pending, becomes synced once markRegistered records the
 * server acknowledgement, and goes back to pending in markUnregistered so a later registration can
 * send it again. The pending-unregister flag marks a removal that still has to be sent. A random
 * device key and a notification-permission flag are stored next to this state.
 */
package com.qualevex.teammike.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushRegistrationStore {

    /**
     * Every method reads and writes through this one file name, so renaming it or any key orphans
     * the state already stored on devices.
     */
    private static final String PREFS = "tm_push_state";
    private static final String KEY_DEVICE_KEY = "tm_push_device_key";
    private static final String KEY_SYNCED_TOKEN = "tm_push_synced_token";
    private static final String KEY_PENDING_TOKEN = "tm_push_pending_token";
    private static final String KEY_REGISTERED = "tm_push_registered";
    private static final String KEY_PENDING_UNREGISTER = "tm_push_pending_unregister";
    private static final String KEY_PERMISSION_ASKED = "tm_push_permission_asked";

    private PushRegistrationStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling at once cannot each generate and store a different key.
     * apply updates the in-memory preferences at once, so the second caller sees the first key. A
     * blank stored value counts as absent.
     */
    public static synchronized String getOrCreateDeviceKey(Context context) {
        SharedPreferences prefs = prefs(context);
        String value = prefs.getString(KEY_DEVICE_KEY, null);
        if (value == null || value.trim().isEmpty()) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_KEY, value).apply();
        }
        return value;
    }

    public static void savePendingToken(Context context, String token) {
        if (token == null || token.trim().isEmpty()) return;
        prefs(context).edit().putString(KEY_PENDING_TOKEN, token).apply();
    }

    /**
     * Prefers the pending token because it is newer than the last synced one, and returns null
     * when neither is stored.
     */
    public static String getToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String pending = prefs.getString(KEY_PENDING_TOKEN, null);
        if (pending != null && !pending.isEmpty()) return pending;
        return prefs.getString(KEY_SYNCED_TOKEN, null);
    }

    public static String getPendingToken(Context context) {
        return prefs(context).getString(KEY_PENDING_TOKEN, null);
    }

    public static boolean hasPendingToken(Context context) {
        String token = getPendingToken(context);
        return token != null && !token.isEmpty();
    }

    /**
     * Writes all four changes in one editor so readers never see the token both synced and
     * pending. Null or empty tokens are ignored and leave the state untouched.
     */
    public static void markRegistered(Context context, String token) {
        if (token == null || token.isEmpty()) return;
        prefs(context).edit()
                .putString(KEY_SYNCED_TOKEN, token)
                .remove(KEY_PENDING_TOKEN)
                .putBoolean(KEY_REGISTERED, true)
                .putBoolean(KEY_PENDING_UNREGISTER, false)
                .apply();
    }

    public static boolean isRegistered(Context context) {
        return prefs(context).getBoolean(KEY_REGISTERED, false);
    }

    public static void markPendingUnregister(Context context) {
        prefs(context).edit().putBoolean(KEY_PENDING_UNREGISTER, true).apply();
    }

    public static boolean hasPendingUnregister(Context context) {
        return prefs(context).getBoolean(KEY_PENDING_UNREGISTER, false);
    }

    /**
     * Example: with only synced token t1 stored, after this call t1 is pending, nothing is synced
     * and both flags are false, so hasPendingToken becomes true.
     */
    public static void markUnregistered(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = getToken(context);
        SharedPreferences.Editor editor = prefs.edit()
                .remove(KEY_SYNCED_TOKEN)
                .putBoolean(KEY_REGISTERED, false)
                .putBoolean(KEY_PENDING_UNREGISTER, false);
        // Keep the current token so it can be registered again later
        if (token != null && !token.isEmpty()) editor.putString(KEY_PENDING_TOKEN, token);
        editor.apply();
    }

    public static boolean wasNotificationPermissionAsked(Context context) {
        return prefs(context).getBoolean(KEY_PERMISSION_ASKED, false);
    }

    public static void markNotificationPermissionAsked(Context context) {
        prefs(context).edit().putBoolean(KEY_PERMISSION_ASKED, true).apply();
    }
}
