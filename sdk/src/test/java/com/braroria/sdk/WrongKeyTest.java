package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braroria.sdk.view.OfferIconView;

import org.junit.Test;

public class WrongKeyTest extends SdkTestBase {

    @Test
    public void aWrongSecretKeyIsRefusedAndALaterConnectRunsAgain() {
        String device = ParameterHelper.getDeviceRawId(app);
        server.grantReward(APP_ID, device, "", "c300");

        Braroria.getInstance().initAppID(host, APP_ID, "not-the-secret");
        Braroria.getInstance().showOfferCon(host, 0, 0, Braroria.OFFER_ICON_SMALL);
        waitUntil("both requests", () -> server.requestCount("/api/connect") == 1
                && server.requestCount("/api/get_offer_list") == 1);
        idleFor(500);
        assertTrue("no reward", rewards.isEmpty());
        assertNull("an offer list with an error shows no icon", find(host, OfferIconView.class));
        assertEquals(1, server.pendingRewardIds(APP_ID, device, "").size());

        setForeground(false);
        waitUntil("the app to go to the background", () -> {
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if (Constants.ACTION_BRARORIA_CLOSE.equals(i.getAction())) {
                    return true;
                }
            }
            return false;
        });
        setForeground(true);
        Braroria.getInstance().initAppID(host, APP_ID, "not-the-secret");
        waitUntil("a second connect", () -> server.requestCount("/api/connect") == 2);
    }
}
