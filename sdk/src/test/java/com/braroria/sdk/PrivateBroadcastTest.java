/*
 * Checks that, on API 32 and below, the reward and close receivers ignore intents sent from
 * another package's context but still act on the same intents sent by the app. SDK_INT is lowered
 * through reflection and restored in finally, so the rest of the process sees the real level.
 */
package com.braroria.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.braroria.sdk.activities.OfferViewActivity;
import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.gson.Gson;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Below Android 13 a receiver registered at run time is open to other apps unless a permission guards it. */
public class PrivateBroadcastTest extends SdkTestBase {

    @Test
    public void belowAndroid13AnotherAppReachesNeitherTheRewardNorTheCloseReceiver() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            showIcon();
            OfferViewActivity page = tapIcon();
            ArrayList<Reward> forged = new ArrayList<Reward>();
            // A reward holding only a transaction id is enough to tell whether the receiver passed
            // it on to the listener.
            forged.add(new Gson().fromJson("{\"reward_trans_id\":\"forged\"}", Reward.class));
            Intent give = new Intent(Constants.ACTION_GIVE_REWARD_TO_USER).putParcelableArrayListExtra("ExtraRewards", forged);

            installPackage("com.example.other");
            Context other = app.createPackageContext("com.example.other", 0);
            other.sendBroadcast(give);
            other.sendBroadcast(new Intent(Constants.ACTION_BRARORIA_CLOSE));
            // Idling lets any delivered broadcast run before the checks that nothing happened.
            idleFor(300);
            assertTrue(rewards.isEmpty());
            assertFalse(page.isFinishing());

            // the app itself, holding its own signature permission, still reaches them
            app.sendBroadcast(give);
            app.sendBroadcast(new Intent(Constants.ACTION_BRARORIA_CLOSE));
            waitUntil("the reward", () -> rewards.contains("forged"));
            assertTrue(page.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
