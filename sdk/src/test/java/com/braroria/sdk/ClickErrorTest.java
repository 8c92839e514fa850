/*
 * Checks both ways a click on an offer link can fail: a refusal from the server, whose own message
 * is shown, and a request that cannot connect, which shows the generic error. In both cases the
 * offer is dropped and the next campaign becomes current.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.resource.DataCenter;

import java.net.ServerSocket;

import org.junit.Test;

public class ClickErrorTest extends SdkTestBase {

    @Test
    public void aRefusedOrFailedClickShowsWhyAndDropsTheOffer() throws Exception {
        showIcon();
        OfferViewActivity page = tapIcon();
        // Index 1 of the page's title and links is the click link, the one carrying
        // ad_campaign_id=c100.
        String click = titleAndLinks(pageUrl(page)).get(1);

        // the server refuses: its message is shown and the offer removed
        tapLink(page, click.replace("ad_campaign_id=c100", "ad_campaign_id=c999"));
        waitUntil("the refusal", () -> texts(page).contains("This offer has ended."));
        waitUntil("the offer to go", () -> "c200".equals(DataCenter.getInstance().getCurrentOfferCampaignId()));
        clickButton(page, "OK");
        assertTrue(page.isFinishing());

        // the request fails: the error dialog, and the offer removed
        OfferViewActivity next = tapIcon();
        click = titleAndLinks(pageUrl(next)).get(1);
        // Binding port 0 and then closing the socket leaves a local port with nothing listening,
        // so the click cannot connect and the server counts no click_ppc request.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        Constants.BRARORIA_API_URL = "http://127.0.0.1:" + deadPort;
        tapLink(next, click);
        waitUntil("the error", () -> texts(next).contains("The request could not be sent. Please try again later."));
        waitUntil("the offer to go", () -> "c300".equals(DataCenter.getInstance().getCurrentOfferCampaignId()));
        assertEquals(0, server.requestCount("/api/click_ppc"));
    }
}
