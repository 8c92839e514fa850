/*
 * Checks install tracking. A package-added broadcast for a package with no recorded campaign is
 * ignored. One for a campaign's package sends a single app_installed request, marks that campaign
 * installed on the server and removes it from the stored list.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.braroria.sdk.preference.Preference;

import org.junit.Test;

public class InstallTrackingTest extends SdkTestBase {

    @Test
    public void anInstalledCampaignAppIsReportedAndDropped() {
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        Preference.addCampaign(app, "c100", "com.example.puzzleland");
        Preference.addCampaign(app, "c300", "com.example.racer");
        String device = Braroria.getInstance().getDeviceId();

        // The unrelated package is broadcast first, so a count of one app_installed request shows
        // it was skipped rather than reported.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.puzzleland")));
        waitUntil("the campaign to be dropped", () -> Preference.getCampaignList(app).size() == 1);
        assertEquals("c300", Preference.getCampaignList(app).get(0).getCampaignId());
        assertEquals(1, server.requestCount("/api/app_installed"));
        assertTrue(server.isInstalled(APP_ID, device, "c100"));
        assertFalse(server.isInstalled(APP_ID, device, "c300"));
    }
}
