/*
 * Holds the connect reply: the rewards list under "rewards" and the point update time under
 * "updatePointsTime", on top of Response's error fields.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ConnectResponse extends Response {
    @SerializedName("rewards")
    private ArrayList<Reward> reward;
    
    @SerializedName("updatePointsTime")
    private float updatePointTime;

    public ArrayList<Reward> getReward() {
        return reward;
    }

    public float getUpdatePointTime() {
        return updatePointTime;
    }
}
