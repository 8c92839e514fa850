package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroria.sdk.preference.Preference;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void initConnectsConfirmsInstalledCampaignsAndHandsOnRewards() {
        Preference.addCampaign(app, "c100", "com.example.puzzleland");
        installPackage("com.example.puzzleland");

        Braroria.getInstance().initAppID(host, APP_ID, SECRET);

        waitUntil("the install reward", () -> rewards.size() == 1);
        String device = Braroria.getInstance().getDeviceId();
        assertTrue(server.isInstalled(APP_ID, device, "c100"));
        assertEquals(rewards, server.pendingRewardIds(APP_ID, device, ""));
        assertTrue("a confirmed campaign is dropped", Preference.getCampaignList(app).isEmpty());
        waitUntil("the currency update", () -> currencyUpdates == 1);
    }
}
