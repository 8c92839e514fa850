/*
 * Checks two gates on the offer icon: the server's show_over_count setting, counted here in
 * initAppID calls, and the enabled flag of the page tag passed to showOfferCon. The icon must stay
 * away until the third opening and must stay off a page the server disables.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertNull;

import com.braroria.sdk.view.OfferIconView;

import org.junit.Test;

public class OfferIconRulesTest extends SdkTestBase {

    @Test
    public void theIconWaitsForThePlayCountAndStaysOffADisabledPage() {
        server.setData("show_over_count", "3");
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        Braroria.getInstance().showOfferCon(host, 0, 0, Braroria.OFFER_ICON_SMALL);
        waitUntil("the offer list", () -> server.requestCount("/api/get_offer_list") == 1);
        // Waits a second after the offer list arrives so that a late icon would have had time to
        // appear before the null check.
        idleFor(1000);
        assertNull("opened once, fewer than 3 times", find(host, OfferIconView.class));

        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        Braroria.getInstance().showOfferCon(host, "main", 0, 0, Braroria.OFFER_ICON_SMALL);
        waitUntil("the icon on the third opening", () -> find(host, OfferIconView.class) != null);

        Braroria.getInstance().showOfferCon(host, "shop", 0, 0, Braroria.OFFER_ICON_SMALL);
        idleFor(1000);
        assertNull("the shop page is disabled", find(host, OfferIconView.class));
    }
}
