package com.braroria.sdk.network;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * One request to the server: its URL, the events its listener is told of, its method (1 is GET,
 * any other value POST), its parameters and, once answered, its result.
 */
public class NetworkRequest {

	public final String REQ_URL;
	public final String STATE_COMPLETE;
	public final String STATE_FAIL;
	public final int reqMethod;
	public final List<Header> headers = new ArrayList<Header>();
	/** The GET query, "a=1&b=2", with the values URL-encoded. */
	public final StringBuffer buffer = new StringBuffer();
	public final List<RequestParam> params = new ArrayList<RequestParam>();
	public boolean logResult = false;

	private ResponseHandler responseHandler;
	private Object resultData;
	private String userData;

	public NetworkRequest(String baseUrl, String api, String successEvent, String failEvent, int method) {
		// The base URL and api are joined as given, with no separator added between them.
		REQ_URL = baseUrl + api;
		STATE_COMPLETE = successEvent;
		STATE_FAIL = failEvent;
		reqMethod = method;
	}

	public void addParam(RequestParam param) {
		params.add(param);
		// The "&" goes only between pairs, so the first parameter has none.
		if (buffer.length() != 0) {
			buffer.append("&");
		}
		// Every type adds a pair here; a BYTES parameter adds "name=" with an empty value.
		buffer.append(param.bufferGETMethod());
	}

	public void addParams(List<RequestParam> list) {
		for (RequestParam param : list) {
			addParam(param);
		}
	}

	public void showResultLog(boolean show) {
		logResult = show;
	}

	public ResponseHandler getResponseHandler() {
		return responseHandler;
	}

	public void setResponseHandler(ResponseHandler handler) {
		responseHandler = handler;
	}

	public Object getResultData() {
		return resultData;
	}

	public void setResultData(Object data) {
		resultData = data;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String data) {
		userData = data;
	}

	public String generateGETUrl() {
		// Without parameters the URL gets no trailing "?".
		if (buffer.length() == 0) {
			return REQ_URL;
		}
		return REQ_URL + "?" + buffer;
	}
}
