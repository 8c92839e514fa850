/*
 * Checks that the device id read before init is the one init keeps, and that with a user id set,
 * only that user's reward comes back.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IdentityTest extends SdkTestBase {

    @Test
    public void deviceAndUserIdReachTheServer() {
        // getDeviceId stays null until initAppID, even though getDeviceRawId can already make and
        // store an id.
        assertNull("no id before init", Braroria.getInstance().getDeviceId());
        String device = ParameterHelper.getDeviceRawId(app);
        String id = server.grantReward(APP_ID, device, "user-7", "c300");
        server.grantReward(APP_ID, device, "someone-else", "c300");

        Braroria.getInstance().setUserID("user-7");
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        assertEquals("the kept device id", device, Braroria.getInstance().getDeviceId());
        assertEquals("user-7", Braroria.getInstance().getUserID());

        waitUntil("the user's reward", () -> rewards.contains(id));
        assertEquals("only this user's reward", 1, rewards.size());
    }
}
