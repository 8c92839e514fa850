/*
 * Checks that when every campaign's app is installed and each install is confirmed, showOfferCon
 * still fetches the shared small icon but sets no current offer and adds no icon view.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertNull;

import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.view.OfferIconView;

import org.junit.Test;

public class EmptyOfferListTest extends SdkTestBase {

    @Test
    public void noOffersLeftShowsNoIcon() {
        String[][] campaigns = {{"c100", "com.example.puzzleland"}, {"c200", "com.example.shopmall"}, {"c300", "com.example.racer"}};
        for (String[] c : campaigns) {
            Preference.addCampaign(app, c[0], c[1]);
            installPackage(c[1]);
        }
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        waitUntil("the installs to be confirmed", () -> Preference.getCampaignList(app).isEmpty());

        Braroria.getInstance().showOfferCon(host, 0, 0, Braroria.OFFER_ICON_SMALL);
        // the empty list still fetches the shared small icon, then finds no offer to show it for
        waitUntil("the shared icon", () -> server.requestCount("/media/icon_blue.png") == 1);
        // The icon fetch only shows that the offer list was read, so the pause gives a wrongly
        // added icon time to appear before the null checks.
        idleFor(300);
        assertNull(DataCenter.getInstance().getCurrentOffer());
        assertNull(find(host, OfferIconView.class));
    }
}
