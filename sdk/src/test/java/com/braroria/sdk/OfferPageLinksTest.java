package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.resource.DataCenter;

import java.util.List;

import org.junit.Test;

public class OfferPageLinksTest extends SdkTestBase {

    @Test
    public void thePageLinksAndCloseButtonsDoWhatTheySay() throws Exception {
        showIcon();
        OfferViewActivity page = tapIcon();
        String url = pageUrl(page);
        // Index 0 holds the page title and the following indexes hold each href in page order, so
        // the indexes used below depend on the page the server serves.
        List<String> links = titleAndLinks(url);
        AdControl ads = AdControl.getInstance();

        // duration=24 puts c100 on the hidden list, and show_offer takes it off again.
        tapLink(page, "mcgapp:///hide_offer?duration=24");
        assertTrue(ads.isExistInHiddenList("c100"));
        tapLink(page, "mcgapp:///show_offer");
        assertFalse(ads.isExistInHiddenList("c100"));

        // the close popup comes as the page title
        WebView web = webView(page);
        // The title is handed over by hand because the test WebView fetches nothing, and the back
        // press then raises the close popup built from it.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, links.get(0));
        page.onBackPressed();
        assertTrue(texts(page).contains("Leave Puzzle Land?"));
        clickButton(page, "Stay");
        assertFalse(texts(page).contains("Leave Puzzle Land?"));
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // This button both finishes the page and hides c100, after which the current offer moves
        // on to c200.
        clickButton(page, "Hide for a day");
        assertTrue(page.isFinishing());
        assertTrue(ads.isExistInHiddenList("c100"));
        waitUntil("the hidden offer to go", () -> "c200".equals(DataCenter.getInstance().getCurrentOfferCampaignId()));

        page = tapIcon();
        tapLink(page, "mcgapp:///close_offerview");
        assertTrue(page.isFinishing());

        page = tapIcon();
        // An outside link returns true: the SDK starts an activity for that URL and closes the
        // page.
        assertTrue(tapLink(page, links.get(5)));
        assertEquals(links.get(5), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(page.isFinishing());

        page = tapIcon();
        assertTrue(tapLink(page, "mailto:support@example.com?subject=c200"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:support@example.com?subject=c200",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // A percent sign with no hex digits after it is left undecoded, so the mail intent keeps
        // the link exactly as tapped.
        assertTrue("a malformed escape goes as written", tapLink(page, "mailto:support@example.com?subject=100%"));
        assertEquals("mailto:support@example.com?subject=100%", ((Intent) shadowOf(app).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertFalse("a plain link stays in the WebView", tapLink(page, "https://www.example.com/more"));
        assertFalse(page.isFinishing());

        // a load error offers a retry, whose OK loads the page again
        url = pageUrl(page);
        web = webView(page);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", url);
        assertTrue(texts(page).contains("The offer page could not be loaded. Try again?"));
        // Loading about:blank first ensures the next check sees OK reload the failed URL rather
        // than a stale last-loaded value.
        web.loadUrl("about:blank");
        clickButton(page, "OK");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());
    }
}
