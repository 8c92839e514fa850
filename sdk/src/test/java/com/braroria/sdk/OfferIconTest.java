/*
 * Checks which offer showOfferCon picks and how its icon is placed, animated and logged. The first
 * offer is skipped because its app is installed, and the second because its cool time starts now,
 * so the third one, c300, is shown. The same offer is then given a landscape image, and that icon
 * must stay still.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.view.View;

import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.util.DateUtil;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.view.AbsolutePositionView;
import com.braroria.sdk.view.OfferIconView;

import org.junit.Test;

public class OfferIconTest extends SdkTestBase {

    @Test
    public void showOfferConShowsTheFirstAvailableOfferAnimatedAtItsCorner() {
        installPackage("com.example.puzzleland"); // c100's app: filtered out
        // CooltimeList is read as a JSON map from campaign id to the time of its last click in
        // milliseconds.
        app.getSharedPreferences("BraroriaPreference", 0).edit()
                .putString("CooltimeList", "{\"c200\":" + System.currentTimeMillis() + "}").commit(); // c200 cools down
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);

        Braroria.getInstance().showOfferCon(host, 10, 20, Braroria.OFFER_ICON_NORMAL, 0, Braroria.ICON_ALIGN_RIGHT_BOTTOM);
        waitUntil("the icon", () -> find(host, OfferIconView.class) != null
                && find(host, OfferIconView.class).getDrawable() != null);
        assertEquals("c300", DataCenter.getInstance().getCurrentOfferCampaignId());

        OfferIconView icon = find(host, OfferIconView.class);
        View frame = find(host, AbsolutePositionView.class);
        // OFFER_ICON_NORMAL is expected as a 60 dp square, turned into pixels for this screen's
        // density.
        int size = DensityUtil.dipToPixel(app.getResources(), 60);
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        // With ICON_ALIGN_RIGHT_BOTTOM, the 10 and 20 act as margins from the frame's right and
        // bottom edges.
        assertEquals(frame.getWidth() - 10, icon.getRight());
        assertEquals(frame.getHeight() - 20, icon.getBottom());

        Matrix first = new Matrix(icon.getImageMatrix());
        waitUntil("the next frame", () -> !icon.getImageMatrix().equals(first));
        float[] v = new float[9];
        icon.getImageMatrix().getValues(v);
        // The y translation must be a whole multiple of the icon size, for example one or two icon
        // heights, because each frame sits one icon height below the last.
        assertEquals("frames are stacked vertically, one icon high", 0, v[Matrix.MTRANS_Y] % size, 0.01);
        assertNotEquals(0, v[Matrix.MTRANS_Y], 0.01);

        String log = AdControl.getInstance().mergeOfferConLogToOld();
        // The impression key joins today's GMT date and the campaign id with a colon, and its
        // count is 1 after this single showing.
        assertTrue(log, log.contains("\"" + DateUtil.getCurrentGMTDateString() + ":c300\":1"));

        // an icon that is one landscape image, not a strip of square frames, shows still
        server.setData("offer.c300.icon", "banner.png"); // test data, wider than tall
        // Clears the cached offers so the next showOfferCon does not reuse the offer that still
        // has the old icon.
        DataCenter.getInstance().removeAllAD();
        Braroria.getInstance().showOfferCon(host, 10, 20, Braroria.OFFER_ICON_NORMAL, 0, Braroria.ICON_ALIGN_RIGHT_BOTTOM);
        waitUntil("the landscape icon", () -> find(host, OfferIconView.class) != null
                && find(host, OfferIconView.class).getDrawable() != null);
        idleFor(1200);
        // After more than a second of idling, an icon that is not animated still has the identity
        // matrix.
        assertEquals(new Matrix(), find(host, OfferIconView.class).getImageMatrix());
    }
}
