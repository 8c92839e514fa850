/*
 * Checks the SDK's local rules without a server: cool times, daily click limits, hidden campaigns,
 * the impression log, stored campaigns and reward ids, offer-list parsing, request-parameter
 * encoding, query parsing, localization and log levels. Where a test writes preferences by hand,
 * AdControl.init is run again so the new values are read in.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.braroria.sdk.datatype.CampaignInfo;
import com.braroria.sdk.datatype.ClickCount;
import com.braroria.sdk.gson.Gson;
import com.braroria.sdk.localization.LocalizationString;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.response.GetOfferListResponse;
import com.braroria.sdk.util.MiscUtil;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The rules the SDK rests on that need no server. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One day in milliseconds, used to move stored times back across day and expiry boundaries.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AdControl.getInstance().init(ctx);
    }

    /**
     * Writes a raw string into the SDK's preference file, using commit so the value is in place
     * before the next read.
     */
    private static void setPref(Context ctx, String key, String value) {
        ctx.getSharedPreferences("BraroriaPreference", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void coolTimeHoldsACampaignBackUntilItRunsOut() {
        AdControl ac = AdControl.getInstance();
        // c1's cool time starts now, so a 30-minute cool time blocks it while another id stays
        // available.
        ac.saveLastClickAd("c1");
        assertFalse(ac.availableAd("c1", 30, 0));
        assertTrue("a cool time of zero turns the check off", ac.availableAd("c1", 0, 0));
        assertTrue(ac.availableAd("other", 30, 0));

        // With the last click moved 31 minutes back, a 30-minute cool time has run out but a
        // 60-minute one has not.
        setPref(ctx, "CooltimeList", "{\"c1\":" + (System.currentTimeMillis() - 31 * 60 * 1000) + "}");
        ac.init(ctx);
        assertTrue(ac.availableAd("c1", 30, 0));
        assertFalse(ac.availableAd("c1", 60, 0));
    }

    @Test
    public void dailyLimitCountsClicks() {
        AdControl ac = AdControl.getInstance();
        // After two clicks today, a limit of 2 is reached and a limit of 3 is not; after
        // removeClickCount, a limit of 1 passes again.
        ac.increaseClickCount("c1");
        ac.increaseClickCount("c1");
        assertFalse(ac.availableAd("c1", 0, 2));
        assertTrue(ac.availableAd("c1", 0, 3));
        ac.removeClickCount("c1");
        assertTrue(ac.availableAd("c1", 0, 1));
    }

    @Test
    public void hiddenCampaignsStayHiddenUntilTheirTimeRunsOut() throws Exception {
        AdControl ac = AdControl.getInstance();
        // Durations are in hours: c1 stays hidden for an hour, while c2's zero hours have passed
        // once a few milliseconds go by and refresh drops it.
        ac.hideCampaign("c1", 1);
        ac.hideCampaign("c2", 0);
        Thread.sleep(5);
        ac.refresh();
        assertTrue(ac.isExistInHiddenList("c1"));
        assertFalse(ac.availableAd("c1", 0, 0));
        assertFalse("an expired hide is dropped", ac.isExistInHiddenList("c2"));

        ac.showCampaign("c1");
        assertTrue(ac.availableAd("c1", 0, 0));

        long twoHoursAgo = System.currentTimeMillis() - 2 * Constants.ONE_HOUR_MILLISEC;
        // Both campaigns are hidden from two hours ago: c3's one hour is over, so init drops it,
        // but c4's three hours are not.
        setPref(ctx, "HideAdList", "{\"c3\":{\"campaign_id\":\"c3\",\"last_time\":" + twoHoursAgo + ",\"duration\":1},"
                + "\"c4\":{\"campaign_id\":\"c4\",\"last_time\":" + twoHoursAgo + ",\"duration\":3}}");
        ac.init(ctx);
        assertFalse(ac.isExistInHiddenList("c3"));
        assertTrue(ac.isExistInHiddenList("c4"));
    }

    @Test
    public void impressionLogIsMergedIntoTheOldLogUntilCleared() {
        AdControl ac = AdControl.getInstance();
        // With nothing counted, the merge returns null rather than an empty array.
        assertNull(ac.mergeOfferConLogToOld());
        ac.increaseOfferConLog("d:a");
        ac.increaseOfferConLog("d:a");
        assertEquals("[{\"d:a\":2}]", ac.mergeOfferConLogToOld());
        ac.increaseOfferConLog("d:a");
        ac.increaseOfferConLog("d:a");
        ac.increaseOfferConLog("d:a");
        // Without clearOldOfferConLog, the earlier count of 2 is kept and the three new counts are
        // added, giving 5.
        assertEquals("an unsent log is sent again with the new counts", "[{\"d:a\":5}]", ac.mergeOfferConLogToOld());
        ac.clearOldOfferConLog();
        assertNull(ac.mergeOfferConLogToOld());
    }

    @Test
    public void clickCountStartsAtTheDayAndResetsOnTheNext() {
        // A new ClickCount is dated at the start of the current UTC day, in milliseconds.
        long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        assertEquals(today, new ClickCount().getDate());

        Gson gson = new Gson();
        ClickCount same = gson.fromJson("{\"date\":" + today + ",\"count\":3}", ClickCount.class);
        // Three clicks dated today fail check(3); on a stored day before today, the count resets
        // to 0 and the check passes.
        assertFalse(same.check(3));
        ClickCount old = gson.fromJson("{\"date\":" + (today - DAY) + ",\"count\":3}", ClickCount.class);
        assertTrue(old.check(3));
        assertEquals(0, old.getCount());
    }

    @Test
    public void workingCampaignsMatchIgnoringCaseAndExpireAfterThreeDays() {
        // Campaign ids compare without case, so the c1 add is ignored and the first package stays;
        // removal ignores case as well.
        Preference.addCampaign(ctx, "C1", "com.example.one");
        Preference.addCampaign(ctx, "c1", "com.example.other");
        ArrayList<CampaignInfo> list = Preference.getCampaignList(ctx);
        assertEquals(1, list.size());
        assertEquals("com.example.one", list.get(0).getPackageName());
        Preference.removeCampaign(ctx, "c1");
        assertEquals(0, Preference.getCampaignList(ctx).size());

        long now = System.currentTimeMillis();
        // Entries are id,package,time joined by |; an entry older than three days is dropped on
        // read, and the stored string is rewritten without it.
        setPref(ctx, "WorkingCampaigns", "old,com.example.old," + (now - 3 * DAY - 1000) + "|new,com.example.new," + now);
        list = Preference.getCampaignList(ctx);
        assertEquals(1, list.size());
        assertEquals("new", list.get(0).getCampaignId());
        assertEquals("new,com.example.new," + now,
                ctx.getSharedPreferences("BraroriaPreference", Context.MODE_PRIVATE).getString("WorkingCampaigns", null));
    }

    @Test
    public void rewardIdsAreKeptAndRemovedIgnoringCase() {
        Preference.addRewardTransId(ctx, "t1");
        Preference.addRewardTransId(ctx, "t2");
        Preference.addRewardTransId(ctx, "T1");
        assertTrue(Preference.existRewardTransId(ctx, "t2"));
        assertFalse(Preference.existRewardTransId(ctx, "T2"));
        // After removing t1, only t2 is left, so no form of t1 survives, yet existRewardTransId
        // still tells t2 from T2.
        Preference.removeRewardTransId(ctx, "t1");
        assertEquals(java.util.Collections.singletonList("t2"), Preference.getRewardTransIds(ctx));
    }

    @Test
    public void offerListRemovesEveryOfferOfACampaignAndReadsPageTags() {
        Gson gson = new Gson();
        GetOfferListResponse r = gson.fromJson("{\"offers\":[{\"ad_campaign_id\":\"a\"},{\"ad_campaign_id\":\"b\"},"
                + "{\"ad_campaign_id\":\"a\"}],\"pages\":[{\"tag_name\":\"main\",\"enabled\":true,\"probability\":100},"
                + "{\"tag_name\":\"shop\",\"enabled\":false,\"probability\":100}]}", GetOfferListResponse.class);
        // Removing index 2 takes out every offer of that campaign, here both a entries, leaving b
        // alone.
        r.removeOffer(2);
        assertEquals(1, r.getOfferCount());
        assertEquals("b", r.getOffer(0).getAdCampaignId());

        // Page tags match without case, and an unknown tag, or a response with no pages, counts as
        // enabled.
        assertTrue(r.isPageEnabled("MAIN"));
        assertFalse(r.isPageEnabled("shop"));
        assertTrue("a page without a tag is enabled", r.isPageEnabled("other"));
        assertTrue(gson.fromJson("{\"offers\":[]}", GetOfferListResponse.class).isPageEnabled("shop"));
    }

    @Test
    public void requestParamGivesTextAndEncodedValues() {
        // val(true) form-encodes the value: a space becomes +, & and = are escaped, and the
        // non-ASCII character becomes its UTF-8 bytes in percent form.
        RequestParam s = new RequestParam("q", "a b&c=한");
        assertEquals("a b&c=한", s.val(false));
        assertEquals("a+b%26c%3D%ED%95%9C", s.val(true));
        assertEquals("q=a+b%26c%3D%ED%95%9C", s.bufferGETMethod().toString());
        // A null string becomes the text NULL, numbers and booleans become their plain text, a
        // true third constructor argument keeps the value unencoded, and a byte array gives an
        // empty value.
        assertEquals("NULL", new RequestParam("n", (String) null).val(true));
        assertEquals("1.5", new RequestParam("f", 1.5).val(true));
        assertEquals("1700000000000", new RequestParam("l", 1700000000000L).val(true));
        assertEquals("true", new RequestParam("b", true).val(false));
        assertEquals("a b", new RequestParam("file", "a b", true).val(true));
        assertEquals("", new RequestParam("bytes", new byte[] {1}).val(true));
    }

    @Test
    public void parseParameterReadsTheQuery() {
        // A value ends at the next & or at a second =, so code reads x; a URL with no query gives
        // an empty map.
        Map<String, String> m = MiscUtil.parseParameter("mcgapp:///click_ppc?ad_campaign_id=7&code=x=y&code2=z");
        assertEquals("7", m.get("ad_campaign_id"));
        assertEquals("x", m.get("code"));
        assertEquals("z", m.get("code2"));
        assertTrue(MiscUtil.parseParameter("mcgapp:///close_offerview").isEmpty());
        Map<String, String> broken = MiscUtil.parseParameter("http://h/p?a=1&bad&b=2");
        assertEquals("1", broken.get("a"));
        // A name with no = maps to the empty string, and the pairs around it still parse.
        assertEquals("", broken.get("bad"));
        assertEquals("2", broken.get("b"));
    }

    @Test
    public void localizationPicksKoreanForAKoreanLocaleAndEnglishOtherwise() throws Exception {
        // localeString is cleared by reflection so loadLocalString reads the default locale again,
        // and finally restores both the locale and the cache.
        Locale saved = Locale.getDefault();
        Field f = LocalizationString.class.getDeclaredField("localeString");
        f.setAccessible(true);
        try {
            Locale.setDefault(Locale.KOREA);
            f.set(null, null);
            LocalizationString.loadLocalString(ctx);
            // A Korean default locale gives the Korean text, and any other locale, here French,
            // gives the English text.
            assertEquals("확인", LocalizationString.getString("common_ok"));

            Locale.setDefault(Locale.FRANCE);
            f.set(null, null);
            LocalizationString.loadLocalString(ctx);
            assertEquals("OK", LocalizationString.getString("common_ok"));
        } finally {
            Locale.setDefault(saved);
            f.set(null, null);
        }
    }

    @Test
    public void logLevelDecidesWhichLinesAreWritten() {
        ShadowLog.clear();
        // Level w drops info but writes warnings and errors, and an unknown letter such as x
        // leaves the level unchanged.
        SmartLog.SetLogLevel("w");
        SmartLog.logI("T", "info");
        SmartLog.logW("T", "warn");
        SmartLog.SetLogLevel("x"); // not a level: the level stays
        SmartLog.logE("T", "error");
        SmartLog.i("T", "never written");
        SmartLog.SetLogLevel("N");
        // At level N even logF writes nothing, while V lets logV through.
        SmartLog.logF("T", "fatal");
        SmartLog.SetLogLevel("V");
        SmartLog.logV("T", "verbose");
        java.util.List<String> written = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // SmartLog writes the given tag in brackets at the end of its own tag, so only these
            // lines are collected.
            if (item.tag.endsWith("[T]")) {
                written.add(item.msg);
            }
        }
        assertEquals(java.util.List.of("warn", "error", "verbose"), written);
    }
}
