/*
 * Loads one JSON object of key-to-text pairs from the app assets, chosen by the device language,
 * into a static map that getString reads.
 */
package com.braroria.sdk.localization;

import android.content.Context;
import android.content.res.AssetManager;

import com.braroria.sdk.gson.JsonElement;
import com.braroria.sdk.gson.JsonObject;
import com.braroria.sdk.gson.JsonParser;
import com.braroria.sdk.log.SmartLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocalizationString {
	private static final String TAG = LocalizationString.class.getSimpleName();
	
	private static final String LOCALIZATION_PATH = "braroria/localization/";
	
	/**
	 * Stays null until loadLocalString runs; once set, it is not reloaded.
	 */
	private static HashMap<String,String> localeString = null;
	
	// 생성을 막으려면 이렇게
	private LocalizationString() {
	        throw new UnsupportedOperationException("This class is non-instantiable");
	} 
	
	/**
	 * Korean, matched case-insensitively, picks ko.string and every other language en.string. The
	 * map is assigned before reading, so a failed or partial read stays as it is and later calls
	 * don't retry; a value that isn't a primitive stops the loop but keeps earlier entries.
	 */
	public static void loadLocalString(Context ctx) {
		if (localeString == null) {
			localeString = new HashMap<String,String>();
			String language = Locale.getDefault().getLanguage();

			
			String filename = "en.string";
			if (language.equalsIgnoreCase("ko")) {
				filename = "ko.string";
			}
			
			AssetManager am = ctx.getAssets();
			try (InputStream is = am.open(LOCALIZATION_PATH+filename)) {
				JsonParser jsonParser = new JsonParser();
				JsonElement jsonElement = jsonParser.parse(new InputStreamReader(is));
				JsonObject obj = jsonElement.getAsJsonObject();
				Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
				Iterator<Map.Entry<String, JsonElement>> iterator = set.iterator();
				while(iterator.hasNext()) {
				    Map.Entry<String, JsonElement> entry = iterator.next();
				    localeString.put(entry.getKey(), entry.getValue().getAsString());
				}
			} catch (Exception e) {
				SmartLog.e(TAG, "Failure to load localization string", e);
			}
		}
	}
	
	/**
	 * Returns null before loading and for unknown keys.
	 */
	public static String getString(String key) {
		if (localeString != null) {
			return localeString.get(key);
		}
		return null;
	}
}
