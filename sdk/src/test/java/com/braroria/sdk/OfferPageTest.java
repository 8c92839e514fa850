/*
 * Follows a tap from the icon to the offer page and through its two kinds of click. The install
 * click calls click_install, records the campaign with its package and opens the store page. The
 * PPC click calls click_ppc, passes pending rewards to the listener, opens the event page and
 * triggers a currency update.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;

import java.util.List;

import org.junit.Test;

public class OfferPageTest extends SdkTestBase {

    @Test
    public void aTapOpensTheOfferPageWhoseClicksInstallAndReward() throws Exception {
        showIcon();
        OfferViewActivity page = tapIcon();
        String url = pageUrl(page);
        // The page is a get_offer_view request to the test server carrying the shown campaign's
        // id.
        assertTrue(url, url.startsWith(server.getUrl() + "/api/get_offer_view?") && url.contains("ad_campaign_id=c100"));

        // install click: click_install, the campaign recorded, the store opened
        List<String> links = titleAndLinks(url);
        assertTrue(tapLink(page, links.get(1)));
        waitUntil("the store", page::isFinishing);
        assertEquals(1, server.requestCount("/api/click_install"));
        // The clicked campaign's package is stored in the working-campaign list.
        assertEquals("com.example.puzzleland", Preference.getCampaignList(app).get(0).getPackageName());
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzleland", store.getDataString());
        waitUntil("the installed offer to go", () -> "c200".equals(DataCenter.getInstance().getCurrentOfferCampaignId()));

        // PPC click: click_ppc, its reward handed to the app, the web page opened
        page = tapIcon();
        links = titleAndLinks(pageUrl(page));
        assertTrue(links.get(1), links.get(1).startsWith("mcgapp:///click_ppc?ad_campaign_id=c200"));
        tapLink(page, links.get(1));
        waitUntil("the reward", () -> rewards.size() == 1);
        assertTrue(page.isFinishing());
        // The listener must have received exactly the ids the server still lists as pending for
        // this app and device.
        assertEquals(server.pendingRewardIds(APP_ID, Braroria.getInstance().getDeviceId(), ""), rewards);
        assertEquals("https://shop.example.com/event", shadowOf(app).getNextStartedActivity().getDataString());
        waitUntil("the currency update", () -> currencyUpdates == 1);
    }
}
