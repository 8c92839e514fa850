package com.braroria.sdk.network;

import java.io.InputStream;

/**
 * Turns a response body into the object a NetworkRequest hands back as its result data.
 */
public interface ResponseHandler {
	/**
	 * Both overloads turn one body into one result; the caller picks which one.
	 */
	Object handleResponse(InputStream response);

	Object handleResponse(String response);
}
