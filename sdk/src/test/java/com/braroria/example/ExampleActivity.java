package com.braroria.example;

import android.app.Activity;
import android.os.Bundle;

import com.braroria.sdk.Braroria;
import com.braroria.sdk.Constants;
import com.braroria.sdk.datatype.Reward;

/**
 * An app's part, and no more: point the SDK at the server named by the setting braroria.api.url,
 * give and confirm each reward, start the SDK and show the offer icon.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the system property, the built-in URL is kept.
        Constants.BRARORIA_API_URL = System.getProperty("braroria.api.url", Constants.BRARORIA_API_URL);

        final Braroria braroria = Braroria.getInstance();
        braroria.setListener(new Braroria.BraroriaListener() {
            @Override
            public void braroriaRequestsToGiveReward(String rewardTransID, Reward reward) {
                System.out.println("app: giving reward " + rewardTransID + " and confirming it");
                // The reward is given first and only then confirmed to the SDK.
                braroria.didGiveReward(rewardTransID);
            }

            @Override
            public void braroriaUpdateCurrency() {
                System.out.println("app: asked to update the user's currency");
            }
        });
        // The listener is set before the SDK starts, so reward requests always find it.
        braroria.initAppID(this, "demo-app", "demo-secret");
        braroria.setUserID("example-user");
        braroria.showOfferCon(this, 10, 10, Braroria.OFFER_ICON_NORMAL);
    }
}
