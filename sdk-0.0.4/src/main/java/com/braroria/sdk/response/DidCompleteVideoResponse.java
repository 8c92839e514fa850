/*
 * Holds the server's reply after a video finishes: reward currency and amount, a point update
 * time, a rewards list, and an action button's title, type and URL, each bound from the named JSON
 * key.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DidCompleteVideoResponse extends Response {
    @SerializedName("reward_currency")
    private String currencyName;
    
    /**
     * Kept as a String, unlike the int amount in ClickResponse, so callers must parse it before
     * doing arithmetic.
     */
    @SerializedName("reward_amount")
    private String amount;
    
    @SerializedName("updatePointsTime")
    private float updatePointTime;
    
    @SerializedName("rewards")
    private ArrayList<Reward> rewards;
    
    @SerializedName("button_action_title")
    private String actionTitle;
    
    @SerializedName("button_action_type")
    private int actionType;
    
    @SerializedName("button_action_url")
    private String actionUrl;
    
    public String getCurrencyName() {
        return currencyName;
    }

    public String getAmount() {
        return amount;
    }

    public float getUpdatePointTime() {
        return updatePointTime;
    }

    /**
     * Returns the held list itself, or null when the reply had no rewards key.
     */
    public ArrayList<Reward> getRewards() {
        return rewards;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public int getActionType() {
        return actionType;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
