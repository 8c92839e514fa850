/*
 * Persists SDK state as entries in one private SharedPreferences file, which every method reopens
 * by name. Most entries are strings or a single int passed through unchanged. Two entries are text
 * lists: working campaigns, stored as "id,package,createdMillis" records joined by "|", and reward
 * transaction IDs joined by "|". Reading campaigns drops records older than three days and writes
 * the shorter list back, so getCampaignList can also write. List updates read the whole string,
 * change it in memory and commit it again.
 */
package com.braroria.sdk.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.braroria.sdk.datatype.CampaignInfo;
import com.braroria.sdk.log.SmartLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * Static helpers over the single "BraroriaPreference" private SharedPreferences file; every setter
 * writes with commit(), so the write is synchronous.
 */
public class Preference {

	private final static String TAG = Preference.class.getSimpleName();
	/**
	 * Name of the file shared by every accessor here; changing it makes all previously stored
	 * values unreachable.
	 */
	private static final String BRARORIA_PREFERENCE = "BraroriaPreference";
	private static final String DEVICE_ID = "DeviceId";
	private static final String MAC_HASH = "MacHash";
	private static final String WORKING_CAMPAIGNS = "WorkingCampaigns";
	private static final String REWARD_TRANS_IDS = "RewardTransIds";
	private static final String PLAY_COUNT = "PlayCount";
	private static final String COOLTIME_LIST = "CooltimeList";
	private static final String DAILY_COUNT_LIST = "DailyCountList";
	private static final String OFFERCON_LOG = "OfferConLog";
	private static final String OFFERCON_OLD_LOG = "OfferConOldLog";
	/**
	 * The stored key is "HideAdList", not the constant's name; changing this string loses any
	 * saved list.
	 */
	private static final String HIDDEN_AD_LIST = "HideAdList";

	// 3days = 1000 * 60 * 60 * 24 * 3
	private static final long KEEP_TIME = 259200000L;

	/**
	 * Every member is static, and this throws even if the constructor is reached by reflection.
	 */
	private Preference() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}

	// Braroria id
	public static String getDeviceId(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		// Returns null until setDeviceId has stored a value.
		return pref.getString(DEVICE_ID, null);
	}

	public static void setDeviceId(Context ctx, String deviceId) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(DEVICE_ID, deviceId);
		// commit() writes synchronously and returns whether the write succeeded; that result is
		// dropped here and in the other setters.
		edit.commit();
	}

	// Mac Address Hash
	public static String getMacHash(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		return pref.getString(MAC_HASH, null);
	}

	public static void setMacHash(Context ctx, String macHash) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(MAC_HASH, macHash);
		edit.commit();
	}

	// Working Campaigns
	private static ArrayList<CampaignInfo> getWorkingCampaigns(Context ctx) {

		// Parses the stored campaign string and keeps records younger than KEEP_TIME. For example,
		// stored "c1,com.a,1000|c2,com.b,100000000" read at time 300000000 drops c1 (age 299999000
		// is at least 259200000) and keeps c2 (age 200000000).
		ArrayList<CampaignInfo> list = new ArrayList<CampaignInfo>();
		boolean removeFlag = false;
		long currentTime = new Date().getTime();

		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		String cs = pref.getString(WORKING_CAMPAIGNS, null);
		// A missing or empty value yields an empty list and writes nothing.
		if (cs == null || cs.length() == 0) {
			return list;
		}

		// split takes a regex, so the pipe must be escaped or every character would become its own
		// element.
		String[] campaigns = cs.split("\\|");
		for (String cinfo : campaigns) {
			String[] ccc = cinfo.split(",");
			// Records without exactly three fields are skipped silently and left out of the list,
			// so they vanish from storage the next time the list is rewritten. A comma inside an
			// ID or package name changes the field count.
			if (ccc.length == 3) {
				// A non-numeric timestamp makes Long.parseLong throw NumberFormatException, which
				// propagates to the caller.
				if (currentTime - Long.parseLong(ccc[2]) < KEEP_TIME) {
					list.add(new CampaignInfo(ccc[0], ccc[1], Long.parseLong(ccc[2])));
				} else {
					removeFlag = true;
					SmartLog.i(TAG, "Old campaign is removed : " + ccc[0] + "," + ccc[1]);
				}
			}
		}
		// Storage is rewritten only when something expired, so a read with nothing stale does not
		// commit.
		if (removeFlag) {
			saveCampaignList(ctx, generateCampaignString(list));
		}

		return list;
	}

	private static String generateCampaignString(ArrayList<CampaignInfo> list) {

		// Builds the inverse of the parsing format, with "|" before every record except the first.
		// An empty list produces "", which the reader treats as no campaigns.
		StringBuffer buf = new StringBuffer();
		int index = 0;
		for (CampaignInfo c : list) {
			if (index != 0) {
				buf.append("|");
			}
			buf.append(c.getCampaignId());
			buf.append(",");
			buf.append(c.getPackageName());
			buf.append(",");
			buf.append(c.getCreatedTime());
			index++;
		}
		String cstr = buf.toString();
		SmartLog.i(TAG, "Campaign List : " + cstr);
		return cstr;
	}

	public static ArrayList<CampaignInfo> getCampaignList(Context ctx) {

		SmartLog.i(TAG, "getCampaignList");

		// Reading through this method can rewrite storage, because expired records are pruned and
		// saved back.
		return getWorkingCampaigns(ctx);
	}

	private static void saveCampaignList(Context ctx, String campaignString) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(WORKING_CAMPAIGNS, campaignString);
		edit.commit();
	}

	public static void addCampaign(Context ctx, String campaignId, String packageName) {
		SmartLog.i(TAG, "addCampaign");

		// The duplicate check ignores case. An existing record keeps its original creation time,
		// so adding the same ID again does not restart its three-day window.
		ArrayList<CampaignInfo> list = getCampaignList(ctx);
		boolean exist = false;

		for (CampaignInfo info : list) {
			if (info.getCampaignId().equalsIgnoreCase(campaignId)) {
				exist = true;
				break;
			}
		}

		if ( !exist) {
			// A new record is stamped with the current time in milliseconds, which starts its
			// KEEP_TIME window.
			list.add(new CampaignInfo(campaignId, packageName, (new Date()).getTime()));
			saveCampaignList(ctx, generateCampaignString(list));
		}
	}

	public static void removeCampaign(Context ctx, String campaignId) {
		SmartLog.i(TAG, "removeCampaign");
		// Only the first case-insensitive match is removed, and nothing is committed when no
		// record matches.
		ArrayList<CampaignInfo> list = getCampaignList(ctx);
		CampaignInfo exist = null;

		for (CampaignInfo info : list) {
			if (info.getCampaignId().equalsIgnoreCase(campaignId)) {
				exist = info;
				break;
			}
		}

		if (exist != null) {
			list.remove(exist);
			saveCampaignList(ctx, generateCampaignString(list));
		}
	}

	// Reward Transaction IDs
	public static void addRewardTransId(Context ctx, String transId) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		// Appends without checking for duplicates. For example, "a|b" plus "c" gives "a|b|c", and
		// an empty value plus "c" gives "c".
		String transIdList = pref.getString(REWARD_TRANS_IDS, "");
		if (transIdList.length() != 0) {
			transIdList += "|";
		}
		transIdList += transId;
		SmartLog.i(TAG, "addRewardTransId : " + transIdList);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(REWARD_TRANS_IDS, transIdList);
		edit.commit();
	}

	public static void removeRewardTransId(Context ctx, String transId) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		String transIdList = pref.getString(REWARD_TRANS_IDS, "");
		// With nothing stored there is nothing to remove, so no commit happens.
		if (transIdList.length() == 0) {
			return;
		}

		// Rebuilds the list without any case-insensitive match. For example, removing "B" from
		// "a|b|c" gives "a|c", and removing the only ID stores "".
		StringBuilder sb = new StringBuilder();
		String[] transIdArray = transIdList.split("\\|");
		int index = 0;
		for (String tran : transIdArray) {
			if ( !(tran.equalsIgnoreCase(transId))) {
				if (index != 0) {
					sb.append("|");
				}
				sb.append(tran);
				index++;
			}
		}

		SharedPreferences.Editor edit = pref.edit();
		edit.putString(REWARD_TRANS_IDS, sb.toString());
		SmartLog.i(TAG, "removeRewardTransId : " + sb.toString());
		edit.commit();
	}

	public static ArrayList<String> getRewardTransIds(Context ctx) {
		ArrayList<String> list = new ArrayList<String>();
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		String transIdList = pref.getString(REWARD_TRANS_IDS, "");
		SmartLog.i(TAG, "getRewardTransIds : " + transIdList);

		// Returns IDs in stored order, or an empty list when the key is missing or empty.
		if (transIdList.length() == 0) {
			return list;
		}

		String[] transIdArray = transIdList.split("\\|");
		for (String tran : transIdArray) {
			list.add(tran);
		}

		return list;
	}

	public static boolean existRewardTransId(Context ctx, String transId) {
		ArrayList<String> list = getRewardTransIds(ctx);
		// ArrayList.contains uses equals, so this lookup is case-sensitive, whereas
		// removeRewardTransId ignores case.
		if (list.contains(transId)) {
			return true;
		}
		return false;
	}

	public static void increasePlayCount(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		// A missing counter reads as 0, so the first call stores 1.
		int playCount = pref.getInt(PLAY_COUNT, 0) + 1;
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(PLAY_COUNT, playCount);
		edit.commit();
	}

	public static int getPlayCount(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		return pref.getInt(PLAY_COUNT, 0);
	}

	// Cooltime List
	public static String getCooltimeList(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		// The cooltime, daily-count and offercon strings are stored as given without parsing; each
		// getter returns null if its value was never set.
		return pref.getString(COOLTIME_LIST, null);
	}

	public static void setCooltimeList(Context ctx, String cooltimeList) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(COOLTIME_LIST, cooltimeList);
		edit.commit();
	}

	// DailyCount List
	public static String getDailyCountList(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		return pref.getString(DAILY_COUNT_LIST, null);
	}

	public static void setDailyCountList(Context ctx, String dailyCountList) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(DAILY_COUNT_LIST, dailyCountList);
		edit.commit();
	}

	// OfferCon Log
	public static String getOfferConLog(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		return pref.getString(OFFERCON_LOG, null);
	}

	public static void setOfferConLog(Context ctx, String offerConLog) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(OFFERCON_LOG, offerConLog);
		edit.commit();
	}

	// Old OfferCon Log
	public static String getOfferConOldLog(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		return pref.getString(OFFERCON_OLD_LOG, null);
	}

	public static void setOfferConOldLog(Context ctx, String offerConLog) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(OFFERCON_OLD_LOG, offerConLog);
		edit.commit();
	}

	public static void removeOfferConOldLog(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// The key is deleted rather than blanked, so getOfferConOldLog returns null afterwards.
		edit.remove(OFFERCON_OLD_LOG);
		edit.commit();
	}

	// -------------------------------------------------------------------------
	// Hidden Ad List
	// -------------------------------------------------------------------------

	public static void setHiddenAdList(Context ctx, String hiddenAdListJson) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(HIDDEN_AD_LIST, hiddenAdListJson);
		edit.commit();
	}

	public static String getHiddenAdList(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(BRARORIA_PREFERENCE, Activity.MODE_PRIVATE);
		// Defaults to "{}" when nothing is stored, unlike the other string getters, which return
		// null.
		return pref.getString(HIDDEN_AD_LIST, "{}");
	}
}
