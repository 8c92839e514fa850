/*
 * Checks that hideOfferCon, called after the small icon is shown, removes the whole positioning
 * frame from the host and not just the icon inside it.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertNull;

import com.braroria.sdk.view.AbsolutePositionView;
import com.braroria.sdk.view.OfferIconView;

import org.junit.Test;

public class HideOfferIconTest extends SdkTestBase {

    @Test
    public void hideOfferConRemovesTheIcon() {
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        Braroria.getInstance().showOfferCon(host, 0, 0, Braroria.OFFER_ICON_SMALL);
        waitUntil("the icon", () -> find(host, OfferIconView.class) != null);

        Braroria.getInstance().hideOfferCon();
        assertNull(find(host, AbsolutePositionView.class));
    }
}
