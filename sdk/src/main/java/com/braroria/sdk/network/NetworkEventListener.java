/*
 * Callback that receives a request's completion state name, its NetworkError code and the request.
 */
package com.braroria.sdk.network;

public interface NetworkEventListener {
	void onNetworkEvent(String eventName, int errorCode, NetworkRequest request);
}
