/*
 * Runs each HTTP request on its own worker thread and reports the outcome to a
 * NetworkEventListener through a Handler. request() creates an HttpConnectionThread, which adds
 * itself to networkThreadList and starts. Its run goes tryRequest → request → connectURL, then an
 * optional form body, then parseResult, which executes the call and turns the status into a
 * NetworkError code. Outcomes are posted to the Handler; setErrorState drops those of canceled
 * threads, and otherwise notifyResult calls the listener and unregisters the thread. An attempt
 * whose parseResult returns false is retried, up to three attempts in all.
 */
package com.braroria.sdk.network;

import android.os.Handler;

import com.braroria.sdk.gson.JsonElement;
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

    private static NetworkManager sInstance = null;

    /**
     * Creates the shared manager on the first call, so that caller's thread also owns the Handler
     * below and receives every listener callback.
     */
    public static NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    /**
     * Bound to the Looper of the thread that constructs the manager; every result is posted
     * through it, so callbacks run there and not on the worker.
     */
    private Handler handler = new Handler();
	/**
	 * Threads not yet finished: each adds itself in its constructor and leaves through
	 * notifyResult or the cancel methods.
	 */
	private ArrayList<HttpConnectionThread> networkThreadList = new ArrayList<HttpConnectionThread>();

	private NetworkManager() {
	}

	/**
	 * Marks every pending thread canceled and shuts down its connection; results already posted
	 * are then dropped by the canceled check in setErrorState.
	 */
	public void cancelAllRequest() {
		for (int i = networkThreadList.size()-1; i >= 0; i--) {
			HttpConnectionThread thread = networkThreadList.get(i);
			thread.cancel();
			thread.interrupt();
		}
		networkThreadList.clear();
	}
	
	/**
	 * Walking from the end keeps the remaining indexes valid while matches are removed. Listeners
	 * are compared by reference, so only threads started with this very object stop.
	 */
	public void cancelRequest(NetworkEventListener listener) {
		for (int i = networkThreadList.size()-1; i >= 0; i--) {
			HttpConnectionThread thread = networkThreadList.get(i);
			if (thread.getListener() == listener) {
				thread.cancel();
				thread.interrupt();
				networkThreadList.remove(thread);
			}
		}		
	}

	/**
	 * Runs on the Handler's thread; the canceled flag is checked again here because a cancel can
	 * land after the result was posted.
	 */
	private synchronized void setErrorState(HttpConnectionThread thread, String name, Integer error) {
		if (!thread.isCanceled()) {
			// canceled 되지않은경우, 콜백 호출
			SmartLog.i(TAG, "END-HTTP : " + thread.request.REQ_URL);
			notifyResult(thread, name, error);
		}
	}

	/**
	 * The thread is removed from the list even when it has no listener.
	 */
	private void notifyResult(HttpConnectionThread thread, String name, Integer error) {
		NetworkEventListener listener = thread.getListener();
		if ( listener != null ) {
			listener.onNetworkEvent(name, error, thread.request);
		}
		networkThreadList.remove(thread);

	}

	/**
	 * Worker for one request; conn, timeoutTimer and timeout are replaced on each attempt, while
	 * canceled lasts for the whole thread.
	 */
	private class HttpConnectionThread extends Thread {
		/** 제한 TimeOut 시간 */
		private static final int TIMEOUT_TIME = 20000;

		public static final int METHOD_GET = 0;

		public static final int METHOD_POST = 1;

		protected BaseHttpConnection conn;


		protected int method = METHOD_GET;

		protected ArrayList<NameValuePair> _valuePair;


		private Timer timeoutTimer;

        private boolean timeout = false;

        /**
         * Socket timeout for each attempt; the watchdog fires 2000 ms after it, so the default
         * 20000 gives a watchdog at 22000 ms.
         */
        private int timeoutTime = TIMEOUT_TIME;

        private NetworkEventListener listener;

		private boolean canceled = false;

		private NetworkRequest request;

		/**
		 * A reqMethod of 1 selects GET and any other value POST. Registering in the constructor
		 * lets a thread be canceled even before it starts.
		 */
		public HttpConnectionThread(NetworkRequest request,NetworkEventListener listener) {
			this.request = request;
			if(request.reqMethod == 1 ){
				method = HttpConnectionThread.METHOD_GET;
			} else {
				method = HttpConnectionThread.METHOD_POST;
			}
			this.listener = listener;
			networkThreadList.add(this);
		}

        public NetworkEventListener getListener() {
            return listener;
        }

		protected void setTimeoutTime(int time) {
			timeoutTime = time;
		}

		/**
		 * Any error from the shutdown is swallowed so that the flag below is still set.
		 */
		public void cancel() {
			if(conn != null) {
				try {
                    conn.disconnect();
				} catch(Exception e) {
				}
			}
			// Marked even before the connection is made, so the thread reports nothing.
			canceled = true;
		}

        public boolean isCanceled() {
            return canceled;
        }

		/**
		 * Builds a fresh connection for this attempt with a fixed 10000 ms connect timeout and
		 * timeoutTime as the socket timeout, copies the request headers, then arms the watchdog.
		 * Any exception is only logged, so the caller carries on with whatever conn holds.
		 */
		protected void connectURL(String url) {
			try {
				SmartLog.i(TAG, "Url : " + url);

				if (method == METHOD_GET) {
					conn = BaseHttpConnection.newInstance("GET", url);
					conn.acceptGZipResponse();
					conn.setTimeoutTime(10000, timeoutTime);
				} else {
					conn = BaseHttpConnection.newInstance("POST", url);
					conn.acceptGZipResponse();
					conn.setTimeoutTime(10000, timeoutTime);
				}

				// request.headers must not be null; an empty list adds nothing.
				if (request.headers.size() != 0) {
					for (Header h : request.headers) {
						conn.addHeader(h);
					}
				}

                timeout = false;

                // Watchdog: if no response arrives within timeoutTime + 2000 ms, it reports
                // NERR_TIME_OUT, sets timeout so later paths stay silent, and shuts down the
                // client so a blocked execute fails.
                timeoutTimer = new Timer();
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        SmartLog.i(TAG, "Request Timeout!!!!");
                        _setErrorState(NetworkError.NERR_TIME_OUT);
                        timeout = true;
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                        conn.disconnect();
                    }
                },timeoutTime + 2000);

			} catch(Exception e) {
				SmartLog.e(TAG, e.toString());
			}
		}

		/**
		 * Must run before any addData call, since each one adds to this list.
		 */
		protected void openOutputStream() {
			_valuePair = new ArrayList<NameValuePair>();
		}


		protected void addData(ArrayList<NameValuePair> p) {
			_valuePair.addAll(p);
		}

		/**
		 * Each typed overload stores the value's Java string form, so 2.5 is sent as "2.5" and
		 * true as "true".
		 */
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

		protected void addData(String name, boolean value) {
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
		 * Encodes the pairs as UTF-8 form data once only to log them, then attaches a separate
		 * entity to the request; for example (a, "1") and (b, "x y") give a=1&b=x+y. Nothing is
		 * attached if openOutputStream never ran.
		 */
		protected void closeOutputStream() {
			try {
				if(_valuePair!=null){

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					new UrlEncodedFormEntity(_valuePair, "UTF-8").writeTo(out);

					SmartLog.i(TAG, "parameter : " + out.toString());

					conn.setEntity(new UrlEncodedFormEntity(_valuePair, "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns null when there is no connection or the body can't be opened; parseResult
		 * reports that as NERR_HOST_FAIL.
		 */
		protected InputStream getInputStream() {
			InputStream in = null;
			if(conn != null)
				try {
					in = conn.getInputStream();
				} catch (Exception e) {
					SmartLog.e(TAG, e.toString());
				}
			return in;
		}

		protected void setBasicUserAuthorization(String id, String pw) {
			if (conn != null) conn.setUserAuthorization(id, pw);
		}

		/**
		 * Executes the request. If the watchdog has already fired, it reports 408 in place of the
		 * real status; otherwise it stops the watchdog. A missing connection yields 503.
		 */
		protected int getResponseCode() throws IOException {
			int code;
			if (conn != null) {
				code = conn.getResponseCode();
                if(timeout) return HttpURLConnection.HTTP_CLIENT_TIMEOUT;

                timeoutTimer.cancel();
                timeoutTimer = null;
				return code;
			} else {
                if(timeout) return HttpURLConnection.HTTP_CLIENT_TIMEOUT;

                timeoutTimer.cancel();
                timeoutTimer = null;
				return HttpURLConnection.HTTP_UNAVAILABLE;
			}
		}

		/**
		 * NERR_SUCCESS becomes STATE_COMPLETE and any other code STATE_FAIL; both are posted to
		 * the Handler so the listener runs on its thread.
		 */
		protected void _setErrorState(int err) {
			if(canceled) return;
			if(err == NetworkError.NERR_SUCCESS) {
				handler.post(new Runnable() {
					public void run() {
						SmartLog.d(TAG, "handler - run");
						setErrorState(HttpConnectionThread.this, request.STATE_COMPLETE, err);
					}
				});
			} else {
				handler.post(new Runnable() {
					public void run() {
						setErrorState(HttpConnectionThread.this, request.STATE_FAIL, err);
					}
				});
			}
		}

		/**
		 * Returns true when the attempt is over, whether reported or deliberately silent. It
		 * returns false to ask tryRequest for another attempt: on status -1, or on
		 * OutOfMemoryError or IOException while not timed out or canceled. SocketTimeoutException
		 * must be caught before IOException, its superclass.
		 */
		protected final boolean parseResult() {
			try {
				InputStream in;
                String str = null;
                if(canceled) return true;
                int code = getResponseCode();

                if(canceled) {
                    if(timeoutTimer!=null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                    return true;
                }

                // The watchdog has already reported NERR_TIME_OUT.
                if(timeout) return true;
				if(code == -1){
					if(timeoutTimer!=null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
					return false;
				} else if(code==HttpURLConnection.HTTP_OK) {
					in = getInputStream();
                    if (in != null) {
                        // For logging, the body is first read into a string and shown as JSON when
                        // it parses. That uses up the stream, so the string is what gets parsed
                        // below.
                        if(request.logResult) {
							str = NetUtils.convertStreamToString(in);
							try {
								JsonParser parser = new JsonParser();
								JsonElement jsonElement = parser.parse(str);
								SmartLog.logI(TAG, jsonElement.toString());
							} catch (Exception e) {
								SmartLog.logI(TAG, str);
							}
                        }

                        int err;
                        if (str == null) {
                            err = parse(in);
                        } else {
                            err = parse(str);
                        }
                        _setErrorState(err);
                    } else {
                        _setErrorState(NetworkError.NERR_HOST_FAIL);
                    }
                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    SmartLog.e(TAG, "HttpStatus Error Code: " + code);
                    _setErrorState(NetworkError.NERR_AUTH_FAIL);
				} else {
					SmartLog.e(TAG, "HttpStatus Error Code: " + code);
					_setErrorState(NetworkError.NERR_REQUEST_FAIL);
				}
			} catch (SocketTimeoutException e) {
				SmartLog.e(TAG, "Timeout Exception!! : " + e.toString());
				if(timeoutTimer!=null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

				// When the watchdog or a cancel already handled this, control falls through to
				// return true with no second report.
				if(!timeout && !canceled) {
					_setErrorState(NetworkError.NERR_TIME_OUT);
					return true;
				}
			} catch (OutOfMemoryError e) {
				SmartLog.e(TAG, "OutOfMemoryError!! : " + e.toString());
				if(timeoutTimer!=null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

				if(timeout || canceled)
					return true;
				else
					return false;
			} catch (IOException e) {
				SmartLog.e(TAG, "IOException!! : " + e.toString());
				if(timeoutTimer!=null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

				if(timeout || canceled)
					return true;
				else
					return false;
			} catch (Exception e) {
				SmartLog.e(TAG, "Exception!! : " + e.toString());
				if(timeoutTimer!=null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }

				if(!timeout && !canceled) {
					_setErrorState(NetworkError.NERR_REQUEST_FAIL);
					return true;
				}
			}
			return true;
		}

        @Override
        public void run() {
            tryRequest();
        }

		/**
		 * Makes up to three attempts. If all of them ask to retry or one throws, it reports
		 * NERR_REQUEST_FAIL, which setErrorState drops for a canceled thread; for example, an
		 * IOException on every attempt gives three tries, then that failure.
		 */
		protected void tryRequest() {
			try {
				for(int i = 0; i < 3; i++) {
					if(request()) return;
				}
			} catch(Exception e) {}
			_setErrorState(NetworkError.NERR_REQUEST_FAIL);
		}

		/**
		 * For GET a non-empty request.buffer becomes the query string, so a URL u with buffer a=1
		 * becomes u?a=1. For POST only the params that are not files are sent, as form fields.
		 */
		protected boolean request() {
			String url = request.REQ_URL;

            SmartLog.d(TAG, "START-HTTP : " + url);

			if (method == METHOD_GET) {
				String p = request.buffer.toString();
				if (p != null && p.length() != 0)
					url += "?" + request.buffer.toString();
			}

			connectURL(url);

			if (method == METHOD_POST) {
				openOutputStream();
				for (RequestParam param: request.params) {
				    if (!param.isFile()) {
				        addData(param.name() , param.val());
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
		 * With a response handler, its result becomes the result data and any exception maps to
		 * NERR_PARSE_FAIL; without one the raw text is stored.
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
		 * Same as the String form but reads the stream; without a handler the whole body is
		 * converted to a string.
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
	 * Returns at once; the outcome arrives later through the listener.
	 */
	public void request(NetworkRequest req, NetworkEventListener listener) {
		HttpConnectionThread thread = new HttpConnectionThread(req, listener);
		thread.start();
	}
}
