/*
 * Static logger whose logV to logF methods write to android.util.Log only when their level is at
 * or above the one chosen by SetLogLevel.
 */
package com.braroria.sdk.log;

import android.util.Log;

public class SmartLog {
	// LOG ENABLE FLAG
	private static final int LE_VERBOSE = 1;
	private static final int LE_DEBUG   = 2;
	private static final int LE_INFO    = 3;
	private static final int LE_WARNING = 4;
	private static final int LE_ERROR   = 5;
	private static final int LE_FATAL   = 6;
	private static final int LE_NONE   = 10;
	
	/**
	 * A static int starts at 0, below every level, so all logX calls print until SetLogLevel is
	 * used; the constructor's LE_DEBUG applies only if an instance is made.
	 */
	private static int state;
	
	private SmartLog() {
		state = LE_DEBUG;
	}
	
	/**
	 * Accepts one letter in either case: v, d, i, w, e, f or n. Any other string leaves the level
	 * unchanged, and null throws. For example, "w" sets 4, so logI (3) is skipped while logW, logE
	 * and logF print; "n" sets 10, above every level, which silences all.
	 */
	public static void SetLogLevel(String level) {
		if ( level.equals("v") ) {
			state = LE_VERBOSE;
		} else if ( level.equals("V") ) {
			state = LE_VERBOSE;
		} else if ( level.equals("d") ) {
			state = LE_DEBUG;
		} else if ( level.equals("D") ) {
			state = LE_DEBUG;
		} else if ( level.equals("i") ) {
			state = LE_INFO;
		} else if ( level.equals("I") ) {
			state = LE_INFO;
		} else if ( level.equals("w") ) {
			state = LE_WARNING;
		} else if ( level.equals("W") ) {
			state = LE_WARNING;
		} else if ( level.equals("e") ) {
			state = LE_ERROR;
		} else if ( level.equals("E") ) {
			state = LE_ERROR;
		} else if ( level.equals("f") ) {
			state = LE_FATAL;
		} else if ( level.equals("F") ) {
			state = LE_FATAL;
		} else if ( level.equals("n") ) {
			state = LE_NONE;
		} else if ( level.equals("N") ) {
			state = LE_NONE;
		}
		
	}
	
	public static void v(String tag, String msg) {
	}
	
	/**
	 * Wraps the tag in brackets, so the tag Net logs as [Net].
	 */
	public static void logV(String tag, String msg) {
		if (state <= LE_VERBOSE) { Log.v("[" + tag + "]", msg); }
	}
	
	public static void v(String tag, String msg, Exception exception) {
	}
	
	public static void d(String tag, String msg) {
	}

	public static void logD(String tag, String msg) {
		if (state <= LE_DEBUG) { Log.d("[" + tag + "]", msg); }
	}
	
	public static void d(String tag, String msg, Exception exception) {
	}
	
	public static void i(String tag, String msg) {
	}
	
	public static void logI(String tag, String msg) {
		if (state <= LE_INFO) { Log.i("[" + tag + "]", msg); }
	}
	
	public static void i(String tag, String msg, Exception exception) {
	}
	
	public static void w(String tag, String msg) {
	}
	
	public static void logW(String tag, String msg) {
		 if (state <= LE_WARNING) { Log.w("[" + tag + "]", msg); }
	}
	
	public static void w(String tag, String msg, Exception exception) {
	}

	public static void e(String tag, String msg) {
	}
	
	public static void logE(String tag, String msg) {
		if (state <= LE_ERROR) { Log.e("[" + tag + "]", msg); }
	}

	public static void e(String tag, String msg, Exception exception) {
	}

	public static void f(String tag, String msg) {
	}

    /**
     * Fatal messages go out at error priority with a [FATAL] prefix.
     */
    public static void logF(String tag, String msg) {
        if (state <= LE_FATAL) { Log.e("[FATAL][" + tag + "]", msg); }
    }

    public static void f(String tag, String msg, Exception exception) {
	}

}
