package com.braroria.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.view.OfferIconView;
import com.braroria.stubs.StandInAdServer;

import java.util.ArrayList;
import java.util.Collections;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * A host app for the SDK: the stand-in ad server on a free port, an Activity in the foreground,
 * and a listener that records what the SDK hands the app. Each test class runs in a fresh JVM
 * (surefire reuseForks=false), since the SDK's singletons live for the process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String APP_ID = "demo-app";
    protected static final String SECRET = "demo-secret";

    protected static StandInAdServer server;
    protected Application app;
    protected Activity host;
    protected final List<String> rewards = Collections.synchronizedList(new ArrayList<String>());
    protected int currencyUpdates;

    protected final Braroria.BraroriaListener listener = new Braroria.BraroriaListener() {
        @Override
        public void braroriaRequestsToGiveReward(String rewardTransID, Reward reward) {
            rewards.add(rewardTransID);
        }

        @Override
        public void braroriaUpdateCurrency() {
            currencyUpdates++;
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInAdServer.start(0);
        Constants.BRARORIA_API_URL = server.getUrl();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startHost() {
        // frames come with the clock the tests move, not with each running animation
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        setForeground(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Braroria.getInstance().setListener(listener);
    }

    /** What ActivityManager reports of this app's process. */
    protected void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }

    protected void installPackage(String packageName) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for a while, for checks that something does not happen. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time to pass", () -> System.currentTimeMillis() > end);
    }

    /** The first view of the type in the activity's window, or null. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the SDK, shows the offer icon and waits for it. */
    protected OfferIconView showIcon() {
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        Braroria.getInstance().showOfferCon(host, 0, 0, Braroria.OFFER_ICON_SMALL);
        waitUntil("the icon", () -> find(host, OfferIconView.class) != null);
        return find(host, OfferIconView.class);
    }

    /** Taps the offer icon and starts the offer page it asks for. */
    protected OfferViewActivity tapIcon() {
        find(host, OfferIconView.class).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(OfferViewActivity.class, intent).setup().get();
    }

    protected static WebView webView(Activity page) {
        return find(page, WebView.class);
    }

    /** The page URL the offer page's WebView was asked to load. */
    protected static String pageUrl(Activity page) {
        waitUntil("the page to load", () -> String.valueOf(shadowOf(webView(page)).getLastLoadedUrl()).contains("/api/get_offer_view"));
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    /** Fetches the page as the WebView would and gives its title and links, in page order. */
    protected static List<String> titleAndLinks(String url) throws Exception {
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> found = new ArrayList<String>();
        Matcher m = Pattern.compile("<title>(.*?)</title>|href=\"(.*?)\"").matcher(html);
        while (m.find()) {
            found.add((m.group(1) != null ? m.group(1) : m.group(2)).replace("&quot;", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&"));
        }
        return found;
    }

    /** A tap on a link of the page: the WebView hands it to the SDK's client first. */
    protected static boolean tapLink(Activity page, String url) {
        return shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
    }

    /** The texts of every TextView, buttons included, in the activity's window. */
    protected static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the button with the text in the activity's window. */
    protected static void clickButton(Activity activity, String text) {
        View b = button(activity.getWindow().getDecorView(), text);
        if (b == null) {
            fail("no button " + text + " in " + texts(activity));
        }
        b.performClick();
    }

    private static View button(View v, String text) {
        if (v instanceof TextView && v.isClickable() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
