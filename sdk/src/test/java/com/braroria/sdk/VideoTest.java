package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.activities.VideoViewActivity;
import com.braroria.sdk.resource.DataCenter;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class VideoTest extends SdkTestBase {

    private VideoViewActivity play(ShadowActivity.IntentForResult started) {
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, started.intent).setup().get();
        VideoView video = find(player, VideoView.class);
        shadowOf(video).setDuration(30000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return player;
    }

    @Test
    public void theRewardedVideoPlaysCompletesAndShowsItsResult() throws Exception {
        installPackage("com.example.puzzleland");
        server.setData("offer.c300.app_name", "100% Racer"); // a '%' that is no format
        app.getSharedPreferences("BraroriaPreference", 0).edit()
                .putString("CooltimeList", "{\"c200\":" + System.currentTimeMillis() + "}").commit();
        showIcon();
        assertEquals("c300", DataCenter.getInstance().getCurrentOfferCampaignId());
        OfferViewActivity page = tapIcon();
        tapLink(page, titleAndLinks(pageUrl(page)).get(1));
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitUntil("the player", () -> {
            ShadowActivity.IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent().getClassName().equals(VideoViewActivity.class.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        ShadowActivity.IntentForResult started = found[0];

        VideoViewActivity screen = play(started);
        VideoView video = find(screen, VideoView.class);
        assertEquals(server.getUrl() + "/media/video.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        video.seekTo(12500);
        waitUntil("the times", () -> texts(screen).containsAll(List.of("0:12", "-0:17")));
        assertEquals(12500, find(screen, ProgressBar.class).getProgress());
        assertEquals(30000, find(screen, ProgressBar.class).getMax());

        screen.findViewById(1001).performClick();
        assertFalse(video.isPlaying());
        screen.findViewById(1001).performClick();
        assertTrue(video.isPlaying());

        screen.findViewById(1002).performClick();
        assertTrue(texts(screen).contains("Watch to the end to get 50 gem. 17 seconds left. Close the video?"));
        clickButton(screen, "Cancel");
        assertFalse(screen.isFinishing());

        installPackage("com.example.racer");
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        screen.onBackPressed(); // while the reward is requested
        assertTrue(texts(screen).contains("The reward is still being requested. Close anyway?"));
        clickButton(screen, "Cancel");
        assertFalse(screen.isFinishing());
        waitUntil("the reward", () -> rewards.size() == 1);
        assertEquals(1, server.requestCount("/api/did_complete_video"));
        assertTrue(texts(screen).containsAll(List.of("You received 50 gem.\n\n100% Racer", "Launch app", "Homepage", "Call",
                "Facebook", "Twitter")));
        waitUntil("the currency update", () -> currencyUpdates == 1);

        clickButton(screen, "Homepage");
        assertEquals("https://racer.example.com", shadowOf(app).getNextStartedActivity().getDataString());
        waitUntil("the click report", () -> server.getCounts().containsKey("video_click:c300:2"));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        waitUntil("the offer to go", () -> !"c300".equals(DataCenter.getInstance().getCurrentOfferCampaignId()));

        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());

        // the same video completed again: no second request, the player just closes
        VideoViewActivity again = play(started);
        shadowOf(find(again, VideoView.class)).getOnCompletionListener().onCompletion(null);
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        idleFor(300);
        assertEquals(1, server.requestCount("/api/did_complete_video"));
    }
}
