package com.braroria.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.preference.Preference;
import com.braroria.sdk.util.Base64Coder;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The parameters every request carries: the app, the device, its locale, network and carrier, the
 * user, and a check code that proves the request comes from the app holding the secret key.
 */
public class ParameterHelper {

	/**
	 * These fields are null until setAppInfo or setUserId runs. String concatenation turns a null
	 * appId or secretKey into the text "null" inside the check code.
	 */
	private static String appId;
	private static String secretKey;
	private static String userId;

	private ParameterHelper() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}

	public static void setAppInfo(String id, String key) {
		appId = id;
		secretKey = key;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	/**
	 * True when the app is identified and the device has an id to send.
	 */
	public static boolean checkAvailableDevice(Context ctx) {
		return appId != null && appId.length() != 0 && secretKey != null && secretKey.length() != 0
				&& getDeviceRawId(ctx) != null;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The device id kept in the preferences: ANDROID_ID where the device has one, else a random
	 * UUID made once.
	 */
	public static String getDeviceRawId(Context ctx) {
		// The id is read from the system only once. Later calls return the stored value even if
		// ANDROID_ID changes.
		String id = Preference.getDeviceId(ctx);
		if (id == null) {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.length() == 0) {
				id = UUID.randomUUID().toString();
			}
			Preference.setDeviceId(ctx, id);
		}
		return id;
	}

	/**
	 * The MD5 hash of the first network hardware address, kept in the preferences; "" when the
	 * device shows none.
	 */
	private static String getMacHash(Context ctx) {
		String hash = Preference.getMacHash(ctx);
		if (hash == null) {
			hash = "";
			try {
				// If getNetworkInterfaces returns null, Collections.list throws. The catch leaves
				// hash as "", and that empty value is still stored.
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
					byte[] mac = ni.getHardwareAddress();
					if (mac != null && mac.length != 0) {
						StringBuilder sb = new StringBuilder();
						for (byte b : mac) {
							// The mask keeps negative bytes at two hex digits. For example, byte
							// -1 becomes "FF" rather than a sign-extended value, and 0x0A becomes
							// "0A".
							sb.append(String.format("%02X", b & 0xff));
						}
						hash = Base64Coder.getMD5HashString(sb.toString());
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// kept even when empty, so a device without an address is not searched on every request
			Preference.setMacHash(ctx, hash);
		}
		return hash;
	}

	/**
	 * The phone number, Base64-encoded, or null when it cannot be read.
	 */
	public static String getTelephonyBase64MDN(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// This throws without the phone-state permission. The catch turns that into a null
			// result.
			String number = tm.getLine1Number();
			if (number != null && number.length() != 0) {
				return Base64.encodeToString(number.getBytes("UTF-8"), Base64.NO_WRAP);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<RequestParam> getDefaultParams(Context ctx) {
		List<RequestParam> params = new ArrayList<RequestParam>();
		String deviceId = getDeviceRawId(ctx);
		params.add(new RequestParam(Api.P_APP_ID, appId));
		params.add(new RequestParam(Api.P_APP_VERSION, getAppVersion(ctx)));
		params.add(new RequestParam(Api.P_DEVICE, Build.DEVICE));
		params.add(new RequestParam(Api.P_MODEL, Build.MODEL));
		params.add(new RequestParam(Api.P_OS_VER, Build.VERSION.RELEASE));
		params.add(new RequestParam(Api.P_OS, "android"));
		params.add(new RequestParam(Api.P_OUDID, deviceId));
		params.add(new RequestParam(Api.P_UKEY, Base64Coder.getMD5HashString(deviceId)));
		params.add(new RequestParam(Api.P_MKEY, getMacHash(ctx)));
		params.add(new RequestParam(Api.P_COUNTRY, Locale.getDefault().getCountry()));
		params.add(new RequestParam(Api.P_LANGUAGE, Locale.getDefault().getLanguage()));
		params.add(new RequestParam(Api.P_NETWORK, getNetworkType(ctx)));

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		// The operator string is the three-digit mobile country code followed by the network code,
		// for example "12345" gives "123" and "45". Requiring more than three characters keeps the
		// network part non-empty.
		if (operator != null && operator.length() > 3) {
			params.add(new RequestParam(Api.P_T_MOBILE_COUNTRY, operator.substring(0, 3)));
			params.add(new RequestParam(Api.P_T_MOBILE_NETWORK, operator.substring(3)));
		}
		if (tm != null) {
			params.add(new RequestParam(Api.P_T_CARRIER, tm.getNetworkOperatorName()));
			params.add(new RequestParam(Api.P_T_ISO_COUNTRY, tm.getNetworkCountryIso()));
		}

		params.add(new RequestParam(Api.P_SDK_VER, Constants.SD_VERSION));
		if (userId != null) {
			params.add(new RequestParam(Api.P_USER_ID, userId));
		}
		// Seconds, not milliseconds: 1234567 ms becomes 1234.
		long reqTime = System.currentTimeMillis() / 1000;
		params.add(new RequestParam(Api.P_REQ_TIME, reqTime));
		// The same reqTime goes into P_REQ_TIME and into the check code. Taking a second timestamp
		// could make the two disagree.
		params.add(new RequestParam(Api.P_CHECK_CODE, makeCheckCode(appId, secretKey, reqTime)));
		return params;
	}

	/**
	 * MD5 of "appId:reqTime:secretKey"; the server makes the same from the key it holds.
	 */
	private static String makeCheckCode(String id, String key, long reqTime) {
		// For appId "a1", reqTime 1234 and key "k", the hashed text is "a1:1234:k".
		return Base64Coder.getMD5HashString(id + ":" + reqTime + ":" + key);
	}

	private static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any lookup failure sends an empty version rather than failing the request.
			return "";
		}
	}

	private static String getNetworkType(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected() && info.getTypeName() != null) {
				// Locale.US keeps the lowercasing independent of the device language, so "WIFI"
				// always becomes "wifi".
				return info.getTypeName().toLowerCase(Locale.US);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "none" covers both no connected network and any failure while asking.
		return "none";
	}
}
