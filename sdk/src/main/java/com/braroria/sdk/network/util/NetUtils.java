package com.braroria.sdk.network.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetUtils {

	private NetUtils() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}

	/**
	 * Reads the whole stream as UTF-8 text; a read failure gives what was read before it.
	 */
	public static String convertStreamToString(InputStream in) {
		// The stream is not closed here, so the caller keeps ownership of it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The count from read() limits each write, so bytes left from an earlier chunk are never
		// copied.
		byte[] buffer = new byte[4096];
		try {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			return out.toString("UTF-8");
		} catch (IOException e) {
			// UTF-8 is a charset every Java platform has, so this fallback is not expected to run.
			return out.toString();
		}
	}
}
