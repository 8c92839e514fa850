package com.braroria.sdk.datatype;

import android.os.Parcel;
import android.os.Parcelable;

import com.braroria.sdk.gson.annotations.SerializedName;

/**
 * A reward the server grants, read from a response's "rewards" array. It travels between the
 * SDK's screens as a Parcelable; its id goes back to the server as reward_trans_id.
 */
public class Reward implements Parcelable {

	@SerializedName("reward_trans_id")
	private String rewardTransId;

	/**
	 * The private constructor leaves instances to be made by JSON parsing or from a Parcel.
	 */
	private Reward() {
	}

	/**
	 * Reads exactly what writeToParcel writes, one string. A field added to one must be added to
	 * the other in the same order.
	 */
	private Reward(Parcel in) {
		rewardTransId = in.readString();
	}

	public String getRewardTransId() {
		return rewardTransId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(rewardTransId);
	}

	public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {

		@Override
		public Reward createFromParcel(Parcel source) {
			return new Reward(source);
		}

		@Override
		public Reward[] newArray(int size) {
			return new Reward[size];
		}
	};
}
