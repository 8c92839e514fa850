/*
 * Holds the server's reply to an ad click, with each field filled from the JSON key named in its
 * SerializedName annotation, and lets the reply be passed between Android components as a
 * Parcelable. Only six fields travel through a parcel: storeUrl, videoUrl, currencyName, amount,
 * appName and appLink. After a parcel round trip, webUrl and rewards come back null and
 * updatePointTime comes back 0.
 */
package com.braroria.sdk.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.braroria.sdk.datatype.Reward;
import com.braroria.sdk.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ClickResponse extends Response implements Parcelable{
	@SerializedName("appstore_url")
	private String storeUrl;
	@SerializedName("video_url")
	private String videoUrl;
	@SerializedName("reward_currency")
	private String currencyName;
	@SerializedName("reward_amount")
	private int amount;
	@SerializedName("app_name")
	private String appName;
	@SerializedName("app_link")
	private String appLink;
	@SerializedName("web_url")
	private String webUrl;
	@SerializedName("updatePointsTime")
	private float updatePointTime;
	@SerializedName("rewards")
	private ArrayList<Reward> rewards;
	

	
	public static Creator<ClickResponse> getCreator() {
		return CREATOR;
	}

	/**
	 * No-argument constructor, private and empty, so instances come from the JSON mapping or from
	 * CREATOR.
	 */
	private ClickResponse(){
		
	}
	
	/**
	 * Reads values in exactly the order writeToParcel writes them. Changing one order without the
	 * other shifts every later value into the wrong field, for example putting appName into
	 * appLink.
	 */
	private ClickResponse(Parcel in){
		storeUrl = in.readString();
		videoUrl = in.readString();
		currencyName = in.readString();
		amount = in.readInt();
		appName = in.readString();
		appLink = in.readString();
	}
	
	

	/**
	 * @return the storeUrl
	 */
	public String getStoreUrl() {
		return storeUrl;
	}

	/**
	 * @return the videoUrl
	 */
	public String getVideoUrl() {
		return videoUrl;
	}

	/**
	 * @return the currencyName
	 */
	public String getCurrencyName() {
		return currencyName;
	}

	/**
	 * @return the amount
	 */
	public int getAmount() {
		return amount;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @return the appLink
	 */
	public String getAppLink() {
		return appLink;
	}

	/**
	 * @return the webUrl
	 */
	public String getWebUrl() {
		return webUrl;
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(storeUrl);
		dest.writeString(videoUrl);
		dest.writeString(currencyName);
		dest.writeInt(amount);
		dest.writeString(appName);
		dest.writeString(appLink);
		
	}
	
	/**
	 * Android looks up this static field by name to rebuild parcelled instances; getCreator
	 * returns this same object.
	 */
	public static final Parcelable.Creator<ClickResponse> CREATOR = new Parcelable.Creator<ClickResponse>(){

		@Override
		public ClickResponse createFromParcel(Parcel source) {
			return new ClickResponse(source);
		}

		@Override
		public ClickResponse[] newArray(int size) {
			return new ClickResponse[size];
		}
		
	};
}
