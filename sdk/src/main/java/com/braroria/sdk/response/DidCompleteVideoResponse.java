/*
 * Holds the server's reply sent after a video finishes playing. Its fields are filled from the
 * JSON keys named in the SerializedName annotations. The class adds no behaviour beyond its
 * getters.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.datatype.LinkAction;
import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DidCompleteVideoResponse extends Response {
	@SerializedName("reward_currency")
	private String currencyName;
	/**
	 * Kept as a String, unlike the int reward_amount in ClickResponse, so callers must parse it
	 * before doing arithmetic.
	 */
	@SerializedName("reward_amount")
	private String amount;
	@SerializedName("updatePointsTime")
	private float updatePointTime;
	@SerializedName("rewards")
	private ArrayList<Reward> rewards;
	/**
	 * The list of follow-up link actions sent with the reply.
	 */
	@SerializedName("actions")
	private ArrayList<LinkAction>	actions;
	@SerializedName("app_name")
	private String appName;
	/**
	 * The JSON key "identifier" is stored under the name packageName.
	 */
	@SerializedName("identifier")
	private String packageName;
	@SerializedName("scheme")
	private String scheme;
	
	/**
	 * @return the currencyName
	 */
	public String getCurrencyName() {
		return currencyName;
	}
	
	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}
	
	/**
	 * @return the updatePointTime
	 */
	public float getUpdatePointTime() {
		return updatePointTime;
	}
	
	/**
	 * @return the rewards
	 */
	public ArrayList<Reward> getRewards() {
		return rewards;
	}
	
	/**
	 * @return the actions
	 */
	public ArrayList<LinkAction> getActions() {
		return actions;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @return the packageName
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @return the scheme
	 */
	public String getScheme() {
		return scheme;
	}
}
