/*
 * Models the server's reply to an offer click: store and video addresses, reward currency and
 * amount, app name and app link, each bound from the JSON key in its @SerializedName. Because it
 * implements Parcelable, it can be written to a Parcel and rebuilt from one, and writeToParcel and
 * the Parcel constructor must handle the fields in the same order.
 */
package com.braroria.sdk.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.braroria.sdk.gson.annotations.SerializedName;

public class ClickResponse extends Response implements Parcelable {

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
 
    public String getStoreUrl() {
        return storeUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getAmount() {
        return amount;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppLink() {
        return appLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }
 
    /**
     * Only the six fields of this class are written. The inherited error code and message are not,
     * so a copy rebuilt from a parcel reports 0 and null for them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeUrl);
        dest.writeString(videoUrl);
        dest.writeString(currencyName);
        dest.writeInt(amount);
        dest.writeString(appName);
        dest.writeString(appLink);
    }
 
    public static Parcelable.Creator<ClickResponse> getCreator() {
        return CREATOR;
    }
    
    private ClickResponse() {}
    
    /**
     * Reads in exactly the order writeToParcel writes, so adding, removing or reordering a field
     * on only one side shifts every later read.
     */
    private ClickResponse(Parcel in) {
        storeUrl = in.readString();
        videoUrl = in.readString();
        currencyName = in.readString();
        amount = in.readInt();
        appName = in.readString();
        appLink = in.readString();
    }
    
    public static final Parcelable.Creator<ClickResponse> CREATOR
            = new Parcelable.Creator<ClickResponse>() {
        public ClickResponse createFromParcel(Parcel in) {
            return new ClickResponse(in);
        }
     
        public ClickResponse[] newArray(int size) {
            return new ClickResponse[size];
        }
    };
}
