/*
 * Checks what sending the host to the background does: today's offer log is sent once and then
 * cleared, the SDK's offer page finishes, and the icon and current offer go. Coming back to the
 * foreground and calling showOfferCon connects a second time and drops a hide that has expired.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.util.DateUtil;
import com.braroria.sdk.view.OfferIconView;

import org.junit.Test;

public class BackgroundTest extends SdkTestBase {

    @Test
    public void theBackgroundClosesTheSdkAndSendsTheLogAndTheForegroundReconnects() {
        showIcon();
        OfferViewActivity page = tapIcon();
        AdControl.getInstance().hideCampaign("c200", 0);

        setForeground(false);
        // The server keys its counts as GMT day, a colon, then the campaign id, and c100 must be
        // counted exactly once.
        waitUntil("the log to be sent", () -> server.getCounts().containsKey(DateUtil.getCurrentGMTDateString() + ":c100"));
        assertEquals(Integer.valueOf(1), server.getCounts().get(DateUtil.getCurrentGMTDateString() + ":c100"));
        assertTrue("the SDK's screens close", page.isFinishing());
        assertNull(find(host, OfferIconView.class));
        assertNull(DataCenter.getInstance().getCurrentOffer());
        waitUntil("the sent log to be cleared", () -> Preference.getOfferConOldLog(app) == null);

        // back in the foreground, as the app shows the icon again
        setForeground(true);
        Braroria.getInstance().showOfferCon(host, 0, 0, Braroria.OFFER_ICON_SMALL);
        waitUntil("a second connect", () -> server.requestCount("/api/connect") == 2);
        assertFalse("an expired hide is dropped", AdControl.getInstance().isExistInHiddenList("c200"));
        waitUntil("the icon", () -> find(host, OfferIconView.class) != null);
    }
}
