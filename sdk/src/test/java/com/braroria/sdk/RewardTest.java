/*
 * Grants a reward on the server, lets initAppID pass it to the listener, then confirms it with
 * didGiveReward. The id is stored locally at once and dropped only after did_give_reward has been
 * sent, after which the server holds no pending reward for this device.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroria.sdk.preference.Preference;

import org.junit.Test;

public class RewardTest extends SdkTestBase {

    @Test
    public void didGiveRewardConfirmsTheRewardAndDropsItsId() {
        String device = ParameterHelper.getDeviceRawId(app);
        String id = server.grantReward(APP_ID, device, "", "c300");
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        waitUntil("the pending reward", () -> rewards.contains(id));

        Braroria.getInstance().didGiveReward(id);
        assertEquals(java.util.List.of(id), Preference.getRewardTransIds(app));
        waitUntil("the stored id to be dropped", () -> Preference.getRewardTransIds(app).isEmpty());
        assertEquals(1, server.requestCount("/api/did_give_reward"));
        assertTrue(server.pendingRewardIds(APP_ID, device, "").isEmpty());
    }
}
