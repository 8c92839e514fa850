/*
 * Drives the example activity end to end under Robolectric. It marks the app's process as
 * foreground and seeds a recorded campaign whose package is already installed, then starts the
 * activity. It then waits in turn for the install confirmation, the reward confirmations and the
 * offer icon, printing each step.
 */
package com.braroria.example;

import static com.braroria.sdk.SdkTestBase.find;
import static com.braroria.sdk.SdkTestBase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.resource.DataCenter;
import com.braroria.sdk.view.OfferIconView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleActivity under Robolectric, its host, against the server the setting
 * braroria.api.url names, and prints what the SDK did. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        // The app's own process is listed as foreground before the activity starts, since
        // BackgroundTest shows the SDK closing itself once the app goes to the background.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        // The device as the user left it: the app of offer c100 installed after its install click.
        Preference.addCampaign(app, "c100", "com.example.puzzleland");
        // A PackageInfo with only its package name set is enough for the shadow package manager to
        // list the app as installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.puzzleland";
        shadowOf(app.getPackageManager()).installPackage(installed);
        System.out.println("device: offer c100's app com.example.puzzleland is installed");

        // setup() takes the activity through create, start and resume, so its initAppID and
        // showOfferCon calls run here.
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        System.out.println("sdk: device id " + com.braroria.sdk.Braroria.getInstance().getDeviceId());

        // The campaign list empties only once the server has confirmed the install, and the wait's
        // message names the server as the first thing to check if it times out.
        waitUntil("the install to be confirmed: is the stand-in server running?", () -> Preference.getCampaignList(app).isEmpty());
        System.out.println("sdk: install of c100 confirmed to the server, campaign dropped");
        // The activity's listener calls didGiveReward for each reward at once, so the kept reward
        // ids empty out as the server answers each one.
        waitUntil("the rewards to be confirmed", () -> Preference.getRewardTransIds(app).isEmpty());
        System.out.println("sdk: every reward the app gave is confirmed (did_give_reward answered)");

        // Waits for both the view and its drawable, so the printed position and size are those of
        // an icon with its image set.
        waitUntil("the offer icon", () -> find(activity, OfferIconView.class) != null
                && find(activity, OfferIconView.class).getDrawable() != null);
        OfferIconView icon = find(activity, OfferIconView.class);
        System.out.println("sdk: offer icon of " + DataCenter.getInstance().getCurrentOfferCampaignId() + " shown at ("
                + icon.getLeft() + "," + icon.getTop() + "), " + icon.getWidth() + "x" + icon.getHeight() + " px");
    }
}
