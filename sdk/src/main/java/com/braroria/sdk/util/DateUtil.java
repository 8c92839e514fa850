/*
 * Gives the current calendar day in GMT as text, so the result does not depend on the device's own
 * time zone.
 */
package com.braroria.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	private DateUtil() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}

	/**
	 * Today's date in GMT as yyyy-MM-dd.
	 */
	public static String getCurrentGMTDateString() {
		// Locale.US keeps the digits Western whatever locale the device uses.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}
}
