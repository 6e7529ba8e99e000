/*
 * Checks how PushRegistrationStore keeps a device key, a pending token and a registered token in
 * step. A pending token takes precedence over the registered one until markRegistered is called
 * with it. That call clears both the pending token and any pending unregister. markUnregistered
 * moves the registered token back to pending.
 */
package com.qualevex.teammike.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceKeyStaysTheSame() {
        // Called twice to show the key is created once and then read back unchanged.
        String key = PushRegistrationStore.getOrCreateDeviceKey(context);
        assertFalse(key.isEmpty());
        assertEquals(key, PushRegistrationStore.getOrCreateDeviceKey(context));
    }

    @Test
    public void pendingTokenWinsUntilItIsRegistered() {
        PushRegistrationStore.markRegistered(context, "synced");
        // A blank token is not stored as pending.
        PushRegistrationStore.savePendingToken(context, " ");
        assertFalse(PushRegistrationStore.hasPendingToken(context));
        PushRegistrationStore.savePendingToken(context, "fresh");
        // The pending token is returned ahead of the already registered one.
        assertEquals("fresh", PushRegistrationStore.getToken(context));

        PushRegistrationStore.markPendingUnregister(context);
        PushRegistrationStore.markRegistered(context, "fresh");
        assertNull(PushRegistrationStore.getPendingToken(context));
        assertFalse(PushRegistrationStore.hasPendingUnregister(context));
        assertTrue(PushRegistrationStore.isRegistered(context));
        assertEquals("fresh", PushRegistrationStore.getToken(context));
    }

    @Test
    public void unregisterKeepsTheTokenPending() {
        PushRegistrationStore.markRegistered(context, "synced");
        // The token is kept as pending so it can be registered again later.
        PushRegistrationStore.markUnregistered(context);
        assertFalse(PushRegistrationStore.isRegistered(context));
        assertEquals("synced", PushRegistrationStore.getPendingToken(context));
    }
}
