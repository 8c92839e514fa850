/*
 * Runs each HTTP request on its own background thread and reports the outcome to a listener on the
 * main thread. request creates an HttpConnectionThread, which adds itself to the shared list and
 * starts. On each attempt the thread connects, writes form fields for POST, reads the status,
 * parses the body into the NetworkRequest and posts a NetworkError code through the main-looper
 * handler. There, setErrorState skips canceled threads, calls the listener and removes the thread
 * from the list. The cancel methods mark threads canceled, disconnect them and drop them from the
 * list.
 */
package com.braroria.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.braroria.sdk.gson.JsonParser;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class NetworkManager {
	private static final String TAG = NetworkManager.class.getSimpleName();
	
	private static NetworkManager sInstance;
	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static NetworkManager getInstance(){
		if(sInstance == null){
			sInstance = new NetworkManager();
		}
		return sInstance;
	}
	/**
	 * Bound to the main looper, so listener callbacks run on the main thread whichever thread
	 * produced the result.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Threads in flight. A thread is added in its constructor and removed by notifyResult,
	 * cancelRequest or cancelAllRequest.
	 */
	private ArrayList<HttpConnectionThread> networkThreadList;
	
	private NetworkManager(){
		networkThreadList = new ArrayList<HttpConnectionThread>();
	}

	public void cancelAllRequest() {
		// Each thread is marked canceled before it is interrupted, so a thread that wakes finds
		// the flag set and reports nothing.
		for(int index=networkThreadList.size()-1;index >= 0;index--)
		{
			HttpConnectionThread thread =networkThreadList.get(index);
			thread.cancel();
			thread.interrupt();
		}
		networkThreadList.clear();
	}

	public void cancelRequest(NetworkEventListener listener) {
		// Matches listeners by identity (==). Walking backwards keeps the remaining indexes valid
		// while entries are removed.
		for(int index=networkThreadList.size()-1;index >= 0;index--)
		{
			HttpConnectionThread thread =networkThreadList.get(index);
			if(thread.getListener() == listener)
			{
				thread.cancel();
				thread.interrupt();
				networkThreadList.remove(thread);
			}
		}
	}
	/**
	 * Runs on the main thread through the handler. The cancel check is repeated here because a
	 * thread can be canceled after its result was posted but before this runs.
	 */
	private synchronized void setErrorState(HttpConnectionThread thread, String state, Integer errorCode) {
		if (thread.isCanceled() == false) {
			SmartLog.i(TAG, "END-HTTP : " + thread.request.REQ_URL);
			notifyResult(thread, state, errorCode);
		}
	}
	
	/**
	 * A null listener still removes the thread, so finished requests never stay in the list.
	 */
	private void notifyResult(HttpConnectionThread thread, String state, Integer errorCode){
		NetworkEventListener listener = thread.getListener();
		if (listener != null) {
			listener.onNetworkEvent(state, errorCode, thread.request);
		}
		networkThreadList.remove(thread);
	}

	/**
	 * One attempt sequence for a single NetworkRequest: connect, send, read, parse, and report a
	 * NetworkError code.
	 */
	private class HttpConnectionThread extends Thread
	{
		/**
		 * Used as the connection's second timeout value, and plus 2000 as the fallback timer
		 * delay: 22000 ms by default.
		 */
		private static final int TIMEOUT_TIME = 20000;
		
		public static final int METHOD_GET = 0;
		public static final int METHOD_POST = 1;
		
		
		protected int method = METHOD_GET;
	
		protected BaseHttpConnection conn;
	
		private Timer timeoutTimer;
		private boolean timeout = false;
		
		private int timeoutTime = TIMEOUT_TIME;
		
		private NetworkEventListener listener;
		
		private boolean canceled = false;
		
		private NetworkRequest request;
		public HttpConnectionThread(NetworkRequest req, NetworkEventListener listener){
			request = req;
			
			// Only reqMethod 1 selects GET; any other value, 0 included, selects POST.
			if (req.reqMethod == 1) {
				method = METHOD_GET;
			} else {
				method = METHOD_POST;
			}

			this.listener = listener;
			
			// Registering here, before start, means cancelRequest can find the thread as soon as
			// request returns.
			networkThreadList.add(this);
		}

		public NetworkEventListener getListener() {
			return listener;
		}
		
		protected void setTimeoutTime(int timeout)
		{
			timeoutTime = timeout;
		}
		
		/**
		 * Marks the thread as cancelled, even before connectURL, so it reports nothing.
		 */
		public void cancel() {
			if(conn != null)
			{
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
			canceled = true;
		}
		
		public boolean isCanceled(){
			return canceled;
		}
		
		protected void connectURL(String url)
		{
			try {

				SmartLog.i(TAG, "Url : " + url);

				// Both verbs accept gzip and pass 10000 and timeoutTime as the two timeouts. Only
				// the verb differs.
				if (method == METHOD_GET) {
					conn = BaseHttpConnection.newInstance("GET", url);
					conn.acceptGZipResponse();
					conn.setTimeoutTime(10000, timeoutTime);
				} else {
					conn = BaseHttpConnection.newInstance("POST", url);
					conn.acceptGZipResponse();
					conn.setTimeoutTime(10000, timeoutTime);
				}
				
				if(request.headers.size() != 0){
					for(Header h : request.headers) { 
						conn.addHeader(h);
					}  
				}
				
				// Reset on each attempt, because tryRequest may call connectURL up to three times
				// on the same thread.
				timeout = false;
				timeoutTimer = new Timer();
				// Fallback timer that fires a little after the connection's own read timeout
				timeoutTimer.schedule(new TimerTask(){
					@Override
					public void run() {
						SmartLog.i(TAG, "Request Timeout!!!!");
						// Reports first, then sets the flag, so parseResult returns without a
						// second report. The disconnect unblocks a read still waiting.
						_setErrorState(NetworkError.NERR_TIME_OUT);
						timeout = true;
						timeoutTimer.cancel();
						timeoutTimer = null;
						conn.disconnect();
					}

				}, timeoutTime + 2000);
			} catch (Exception e) {
				// Connection errors are only logged; the attempt still goes on to parseResult.
				SmartLog.logE(TAG, e.toString());
			}
		}

		protected void openOutputStream()
		{
			// A fresh list on each attempt keeps a retry from sending fields twice.
			_valuePair = new ArrayList<NameValuePair>();
		}

		protected ArrayList<NameValuePair> _valuePair;
		
		protected void addData(ArrayList<NameValuePair> valuePair){
			_valuePair.addAll(valuePair);
		}
		protected void addData(String name, int value) {
			try {
				_valuePair.add(new BasicNameValuePair(name, Integer.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		protected void addData(String name, long value) {
			try {
				_valuePair.add(new BasicNameValuePair(name, Long.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void addData(String name, double value) {
			try {
				_valuePair.add(new BasicNameValuePair(name, Double.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		protected void addData(String name, boolean value){
			try {
				_valuePair.add(new BasicNameValuePair(name, Boolean.toString(value)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void addData(String name, String value) {
			try {
				_valuePair.add(new BasicNameValuePair(name, value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		/**
		 * Encodes the fields as UTF-8 form data twice: once into a buffer just for the log, and
		 * once as the entity on the connection. Does nothing when openOutputStream was never
		 * called, as on GET.
		 */
		protected void closeOutputStream() {
			try {
				if (_valuePair != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					UrlEncodedFormEntity en = new UrlEncodedFormEntity(_valuePair, "UTF-8");
					en.writeTo(out);
					SmartLog.i(TAG, "parameter : " + out.toString());
					conn.setEntity(new UrlEncodedFormEntity(_valuePair, "UTF-8"));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns null when there is no connection or the stream cannot be opened; parseResult
		 * reports this as NERR_HOST_FAIL.
		 */
		protected InputStream getInputStream() {
			if(conn != null)
			{
				try {
					return conn.getInputStream();
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			return null;
		}

		protected void setBasicUserAuthorization(String id, String password) {
			if(conn != null)
			{
				conn.setUserAuthorization(id, password);
			}
		}
		
		/**
		 * The timeout flag is checked after the blocking call. If the fallback timer has fired,
		 * this gives 408, and the timer has already cleared itself. Otherwise the timer is
		 * cancelled here. With no connection the result is 503.
		 */
		protected int getResponseCode()throws IOException
		{
			if(conn != null)
			{
				int resCode = conn.getResponseCode();
				
				if(timeout){
					return HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
				
				timeoutTimer.cancel();
				timeoutTimer = null;
				return resCode;
			}else{
				if(timeout){
					return HttpURLConnection.HTTP_CLIENT_TIMEOUT;
				}
				
				timeoutTimer.cancel();
				timeoutTimer = null;
				return HttpURLConnection.HTTP_UNAVAILABLE;
			}
		}

		/**
		 * Posts the report to the main thread. NERR_SUCCESS maps to STATE_COMPLETE and every other
		 * code to STATE_FAIL.
		 */
		protected void _setErrorState(final int errorCode) {
			// Posts nothing for a canceled thread, so cancel stops callbacks that have not been
			// posted yet.
			if(canceled){
				return;
			}
			if(errorCode == NetworkError.NERR_SUCCESS)
			{
				NetworkManager.this.handler.post(new Runnable() {
					@Override
					public void run() {
						SmartLog.d(TAG, "handler - run");
						NetworkManager.this.setErrorState(HttpConnectionThread.this, request.STATE_COMPLETE, errorCode);
					}
				});
			}
			else
			{
				NetworkManager.this.handler.post(new Runnable() {
					@Override
					public void run() {
						NetworkManager.this.setErrorState(HttpConnectionThread.this, request.STATE_FAIL, errorCode);
					}
				});
			}
		}

		/**
		 * Returns true when the attempt is finished, whether reported or deliberately silent, and
		 * false to ask tryRequest for another attempt. Canceled is checked both before and after
		 * the blocking status read.
		 */
		protected final boolean parseResult() {
			try {
				if(canceled){
					return true;
				}
				int responseCode = getResponseCode();
				if(canceled){
					if(timeoutTimer != null){
						timeoutTimer.cancel();
						timeoutTimer = null;
					}
					return true;
				}
				if(timeout){
					return true;
				}
				// A response code of -1 and IOException lead to a retry. Other failures report
				// NERR_REQUEST_FAIL at once.
				if(responseCode == -1){
					if(timeoutTimer != null){
						timeoutTimer.cancel();
						timeoutTimer = null;
					}
					return false;
				}
				else if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream in = getInputStream();
					if (in == null) {
						_setErrorState(NetworkError.NERR_HOST_FAIL);
						return true;
					}

					String strResult = null;
					// With logResult the body is read into a string once, so it can be logged
					// (pretty-printed by JsonParser when it is JSON, raw otherwise) and then
					// parsed. Otherwise the stream goes to parse directly.
					if(request.logResult){
						strResult =  NetUtils.convertStreamToString(in);	
						try{
							JsonParser parser = new JsonParser();
							SmartLog.logI(TAG, parser.parse(strResult).toString());
						}catch(Exception e){
							SmartLog.logI(TAG, strResult);
						}
					}
					Integer code;
					if(strResult == null){
						code = parse(in);
					}	else{
						code = parse(strResult);
					}
					_setErrorState(code);
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					SmartLog.logE(TAG, "HttpStatus Error Code: " + responseCode);
					_setErrorState(NetworkError.NERR_AUTH_FAIL);
				} else{
					SmartLog.logE(TAG, "HttpStatus Error Code: " + responseCode);
					_setErrorState(NetworkError.NERR_REQUEST_FAIL);
				}
				return true;
			} catch(SocketTimeoutException e) {
				SmartLog.logE(TAG, "Timeout Exception!! : "+  e.toString());
				if(timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
				if (timeout == false && canceled == false) {
					_setErrorState(NetworkError.NERR_TIME_OUT);
				}
				return true;
			}catch(OutOfMemoryError e){
				SmartLog.logE(TAG, "OutOfMemoryError!! : "+  e.toString());
				if(timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
				if (timeout == false && canceled == false) {
					return false;
				}
				return true;
			} catch(IOException e) {
				SmartLog.logE(TAG, "IOException!! : "+  e.toString());
				if(timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
				if (timeout == false && canceled == false) {
					return false;
				}
				return true;
			}catch (Exception e) {
				SmartLog.logE(TAG, "Exception!! : "+  e.toString());
				if(timeoutTimer != null){
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
				if (timeout == false && canceled == false) {
					_setErrorState(NetworkError.NERR_REQUEST_FAIL);
				}
				return true;
			}
		}

		public void run() {
			tryRequest();
		}

		/**
		 * Makes at most 3 attempts. If all fail, or an exception escapes, it reports
		 * NERR_REQUEST_FAIL.
		 */
		protected void tryRequest() {
			int count = 0;
			try {
				// Example: request() returns false, false, then true, so the loop returns after
				// the third attempt with that attempt's report. Three falses end the loop and fall
				// through to the failure report below.
				while (count < 3) {
					if (request()) {
						return;
					} else {
						count++;
					}
				}
			} catch (Exception e) {

			}
			_setErrorState(NetworkError.NERR_REQUEST_FAIL);
		}

		protected boolean request() {
			String url = request.REQ_URL;
			SmartLog.d(TAG, "START-HTTP : " + url);

			// GET appends the request buffer as a query string; an empty buffer leaves the URL as
			// it is. Example: "/p" with buffer "a=1" gives "/p?a=1".
			if (method == METHOD_GET) {
				String p = request.buffer.toString();
				if (p != null && p.length() != 0)
					url += ("?" + request.buffer.toString());
			}

			connectURL(url);

			// POST sends each non-file param with its unencoded value (val(false)), because
			// UrlEncodedFormEntity encodes it. File params are not sent here.
			if (method == METHOD_POST) {
				openOutputStream();

				for (RequestParam param : request.params) {
					if (!param.isFile()) {
						addData(param.name(), param.val(false));
					}
				}

				closeOutputStream();
			}

			boolean done = parseResult();
			// each attempt has its own client: shut it down, closing its connection
			if (conn != null) conn.disconnect();
			return done;
		}

		/**
		 * Gives NERR_PARSE_FAIL if the response handler throws. Otherwise it stores the result and gives NERR_SUCCESS.
		 * Without a handler, the raw string is stored.
		 */
		private final int parse(String in) {
			if (request.getResponseHandler() != null) {
				try {
					request.setResultData(request.getResponseHandler().handleResponse(in));
				} catch (Exception e) {
					e.printStackTrace();
					return NetworkError.NERR_PARSE_FAIL;
				}
			} else {
				request.setResultData(in);
			}
			return NetworkError.NERR_SUCCESS;
		}
		
		/**
		 * Same contract as parse(String), but it reads from the stream. Without a handler it
		 * stores the stream converted to a string.
		 */
		private final int parse(InputStream in) {
			if (request.getResponseHandler() != null) {
				try {
					request.setResultData(request.getResponseHandler().handleResponse(in));
				} catch (Exception e) {
					e.printStackTrace();
					return NetworkError.NERR_PARSE_FAIL;
				}
			} else {
				request.setResultData(NetUtils.convertStreamToString(in));
			}
			return NetworkError.NERR_SUCCESS;
		}
	}

	/**
	 * Each call makes and starts a new thread. The thread has already registered itself, so
	 * cancelRequest(listener) works right after this returns.
	 */
	public void request(NetworkRequest req, NetworkEventListener listener) {
		HttpConnectionThread thread = new HttpConnectionThread(req, listener);
		thread.start();
	}
	
}
