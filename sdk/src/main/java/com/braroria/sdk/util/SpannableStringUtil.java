package com.braroria.sdk.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class SpannableStringUtil {

	private SpannableStringUtil() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}

	/**
	 * Colours the last occurrence of text in str; str is left as it is when text is not in it.
	 */
	public static void setColorSpan(SpannableString str, String text, int color) {
		// In "ab ab" with text "ab", only the second match, at index 3, is coloured.
		int start = str.toString().lastIndexOf(text);
		if (start >= 0) {
			// An empty text matches at the end of str and adds a zero-length span.
			str.setSpan(new ForegroundColorSpan(color), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
