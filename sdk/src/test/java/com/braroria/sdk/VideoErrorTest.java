package com.braroria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.VideoView;

import com.braroria.sdk.activities.VideoViewActivity;
import com.braroria.sdk.gson.Gson;
import com.braroria.sdk.response.ClickResponse;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VideoErrorTest extends SdkTestBase {

    @Test
    public void aFailedCompletionRequestShowsTheRewardError() throws Exception {
        Braroria.getInstance().initAppID(host, APP_ID, SECRET);
        ClickResponse video = new Gson().fromJson("{\"video_url\":\"" + server.getUrl() + "/media/video.mp4\","
                + "\"reward_amount\":50,\"reward_currency\":\"gem\"}", ClickResponse.class);
        Intent intent = new Intent(app, VideoViewActivity.class).putExtra("ExtraVideo", video).putExtra("ExtraAdCampaignId", "c300");
        VideoViewActivity screen = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
        VideoView view = find(screen, VideoView.class);
        shadowOf(view).getOnPreparedListener().onPrepared(null);

        try (ServerSocket s = new ServerSocket(0)) {
            Constants.BRARORIA_API_URL = "http://127.0.0.1:" + s.getLocalPort();
        }
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        waitUntil("the error", () -> texts(screen).contains("The reward could not be requested. Please try again later."));
        clickButton(screen, "OK");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(rewards.isEmpty());
    }
}
