/*
 * Turns a response body, given either as a stream or as a string, into an instance of the class
 * passed to the constructor by parsing it as JSON with a new Gson for each call.
 */
package com.braroria.sdk.response.handler;

import com.braroria.sdk.gson.Gson;
import com.braroria.sdk.gson.stream.JsonReader;
import com.braroria.sdk.network.ResponseHandler;

import java.io.InputStream;
import java.io.InputStreamReader;

public class DefaultResponseHandler<T> implements ResponseHandler {

	private Class<T> clazz;
	
	public DefaultResponseHandler(Class<T> clz) {
		clazz = clz;
	}

	@Override
	public Object handleResponse(InputStream response) {
		Gson gson = new Gson();
		JsonReader reader = new JsonReader(new InputStreamReader(response));
		return gson.fromJson(reader, clazz);
	}

	@Override
	public Object handleResponse(String response) {
		Gson gson = new Gson();
		return gson.fromJson(response, clazz);
	}
}
