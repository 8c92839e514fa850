/*
 * Checks that the page-load error dialog uses Korean strings under a Korean default locale and
 * English under any other, here German.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.localization.LocalizationString;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;

public class LocalizedDialogTest extends SdkTestBase {

    /**
     * Reports a host-lookup failure (WebViewClient code -2) for the page's own URL to the
     * WebView's client, which makes the page show its retry dialog.
     */
    private static void loadError(OfferViewActivity page) {
        WebView web = webView(page);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", pageUrl(page));
    }

    @Test
    public void dialogsSpeakKoreanUnderAKoreanLocaleAndEnglishOtherwise() throws Exception {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.KOREA);
            showIcon();
            OfferViewActivity page = tapIcon();
            loadError(page);
            assertTrue(texts(page).containsAll(java.util.List.of("알림", "오퍼 페이지를 불러오지 못했습니다. 다시 시도할까요?", "확인", "취소")));

            // the strings are read once a process: a process started under another locale
            Field strings = LocalizationString.class.getDeclaredField("localeString");
            // Clearing the static field through reflection makes the next loadLocalString read the
            // strings again under the new default locale.
            strings.setAccessible(true);
            strings.set(null, null);
            Locale.setDefault(Locale.GERMANY);
            LocalizationString.loadLocalString(app);
            page = tapIcon();
            loadError(page);
            assertTrue(texts(page).containsAll(java.util.List.of("Notice", "The offer page could not be loaded. Try again?",
                    "OK", "Cancel")));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
