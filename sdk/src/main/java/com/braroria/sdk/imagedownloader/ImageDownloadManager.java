/*
 * Downloads images over HTTP into a disk cache and can decode them into scaled bitmaps kept in a
 * small in-memory cache. Results are reported to listeners on the main thread. reqDownload sends a
 * request to a decoding thread when its file is already on disk and no download of that URL is
 * queued; otherwise it goes to one of two download threads. Each worker takes the head of its own
 * locked queue, handles it, posts a NotiRunnable to the main looper and then removes the head.
 * NotiRunnable calls the listener and stops any worker whose queue is empty, so workers are
 * created on demand and dropped when idle. init must supply the cache directory first, because
 * cache file names are built from it.
 */
package com.braroria.sdk.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownloadManager {
	private static final String TAG = ImageDownloadManager.class.getSimpleName();
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	
	private static ImageDownloadManager sInstance = new ImageDownloadManager();
	/**
	 * Null until init; isInitialized reports whether it has been set.
	 */
	private String cacheDir;
	/**
	 * Bound to the main looper, so every NotiRunnable, and with it every listener callback and
	 * worker shutdown, runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Created lazily by reqDownload and set to null by NotiRunnable once its queue is empty.
	 */
	private DownloadProc imageDownloadThread;
	private DownloadProc imageDownloadThread2;
	private DecodingProc decodingThread;

	/**
	 * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int before
	 * it is widened to long.
	 */
	private static final long CACHE_DAY = 1000 * 60 * 60 * 24 * 7;
	/**
	 * One of these two strings is passed as the state argument of onImageDownloadComplete.
	 */
	public static final String STATE_IMAGE_DOWNLOAD_COMPLETE = "IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE";
	public static final String STATE_IMAGE_DOWNLOAD_ERROR = "IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR";
	/**
	 * Bitmaps keyed by URL; imageCacheList records the keys in insertion order so the oldest can
	 * be evicted.
	 */
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	private ArrayList<String> imageCacheList = new ArrayList<String>();

	public static ImageDownloadManager getInstance() {
		return sInstance;
	}

	public boolean isInitialized() {
		if (cacheDir != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Also creates the directory if it is missing and deletes cached files untouched for more than
	 * CACHE_DAY.
	 */
	public void init(String cacheDir) {
		this.cacheDir = cacheDir;
		removeOldCacheFiles();
	}

	/**
	 * Handles requests whose file is already on disk, so it never touches the network; it runs the
	 * same decode-and-notify steps as DownloadProc.
	 */
	private class DecodingProc extends Thread {
		private ArrayList<ImageInfo> mList = new ArrayList<ImageInfo>();
		private boolean stop = false;

		public DecodingProc() {
		}

		public void run() {
			SmartLog.v(TAG, "DecodingProc.run");

			while (!stop) {
				// This size check is made outside the lock, so it is only a hint; the size is
				// checked again under the lock before waiting and before taking the head.
				if (mList.size() == 0) {
					try {
						synchronized (mList) {
							// Woken by addImage, addImageList or stopThread. Tested under the lock,
							// so a request or stop that came after the hint is not missed.
							if (mList.size() == 0 && !stop)
								mList.wait();
						}
					} catch (InterruptedException e) {
						SmartLog.e(TAG, e.toString());
					}
					continue;
				}

				// The head is read but left in the list while it is processed, so imageListCount
				// and cancelDownload still see it.
				ImageInfo info;
				synchronized (mList) {
					if (mList.size() == 0) {
						// Another thread may have emptied the list since the unlocked check;
						// continue re-tests the stop flag.
						continue;
					}
					info = mList.get(0);
				}

				String url = info.imageURL;
				if (url != null) {
					boolean isOK = false;
					String filePath = makeCacheFileName(url);
					// The file is checked again because it may have been deleted after reqDownload
					// routed the request here.
					if (checkCacheFile(filePath) == true) {
						info.localPath = filePath;
						isOK = true;
					}

					if (isOK == true) {
						info.localPath = filePath;

						// When decoding is off, the listener only receives localPath.
						if (info.decoding == true) {
							// The memory cache is tried first, and the file is decoded only when
							// the cache has no bitmap for this URL.
							if (info.caching == true) {
								info.bitmap = getCacheImage(url);
							}
							if (info.bitmap == null) {
								try {
									info.bitmap = decodingImage(filePath, info.width,
											info.height, false);
								} catch (OutOfMemoryError e) {
								} catch (Throwable e) {
								}
							}
							// A file that cannot be decoded is deleted, so the next request for
							// this URL downloads it again instead of reusing it.
							if (info.bitmap == null) {
								File file = new File(filePath);
								file.delete();
								handler.post(new NotiRunnable(
										STATE_IMAGE_DOWNLOAD_ERROR, info));
							} else {
								SmartLog.d(
										TAG + " DecodingProc",
										"Image Size : "
												+ info.bitmap.getWidth()
												+ "x"
												+ info.bitmap.getHeight());

								if (info.caching) {
									addCacheImage(url, info.bitmap);
								}

								if (info.deleteAfterDecoding == true) {
									File file = new File(filePath);
									file.delete();
								}
								handler.post(new NotiRunnable(
										STATE_IMAGE_DOWNLOAD_COMPLETE, info));

							}
						} else {
							handler.post(new NotiRunnable(
									STATE_IMAGE_DOWNLOAD_COMPLETE, info));
						}

					} else {
						handler.post(new NotiRunnable(
								STATE_IMAGE_DOWNLOAD_ERROR, info));
					}

				}
				// A canceled head has already been removed by cancelDownload, so removing index 0
				// again here would drop the next request.
				synchronized (mList) {
					if (info.canceled == false) {
						mList.remove(0);
					}
				}
			}
		}

		public void addImageList(ArrayList<ImageInfo> list) {
			synchronized (mList) {
				int count = list.size();
				for (int i = 0; i < count; i++) {
					mList.add(list.get(i));
				}
				mList.notify();
			}
		}

		public void addImage(ImageInfo info) {
			synchronized (mList) {
				mList.add(info);
				mList.notify();
			}
		}
		
		/**
		 * Listeners are matched by identity, and every queued entry of that listener is flagged
		 * and removed.
		 */
		public void cancelDownload(ImageDownloadManagerListener listener) {
			synchronized (mList) {
				for (int i = mList.size() - 1; i >= 0; i--) {
					ImageInfo info = mList.get(i);
					if (info.listener == listener) {
						info.canceled = true;
						mList.remove(i);
					}
				}
			}
		}

		public void cancelDownload(String url) {
			synchronized (mList) {
				for (int i = mList.size() - 1; i >= 0; i--) {
					ImageInfo info = mList.get(i);
					if (info.imageURL.equalsIgnoreCase(url)) {
						info.canceled = true;
						mList.remove(i);
					}
				}
			}
		}

		public int imageListCount() {
			synchronized (mList) {
				return mList.size();
			}
		}
		
		/**
		 * The flag is set before notify so a thread waiting on mList wakes, sees stop, and leaves
		 * run.
		 */
		public void stopThread() {
			stop = true;
			synchronized (mList) {
				mList.notify();
			}
		}
	}

	/**
	 * Fetches an image to its cache file with up to three attempts, then decodes and notifies like
	 * DecodingProc; two instances run side by side.
	 */
	private class DownloadProc extends Thread {
		private ArrayList<ImageInfo> mList = new ArrayList<ImageInfo>();
		private boolean stop = false;

		public DownloadProc() {
		}

		private void copy(InputStream in, OutputStream out) throws IOException {
			byte[] b = new byte[IO_BUFFER_SIZE];
			int read;
			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
			}
		}

		private void closeStream(Closeable stream) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					SmartLog.e(TAG, "Could not close stream");
					e.printStackTrace();
				}
			}
		}

		/**
		 * Each call builds its own client with a 10 s connect timeout and a 30 s read timeout. It
		 * returns false only when an exception is thrown; otherwise it returns true, whether or
		 * not a file was written.
		 */
		public boolean downloadBitmap(String url, String local) {
			InputStream in = null;
			FileOutputStream fout = null;
			File wfile = null;
			HttpClient client = null;
			SmartLog.i(TAG, Thread.currentThread().getName()+ " download - " + url);
			try {
				client = new DefaultHttpClient();
				HttpRequestBase request = new HttpGet(url);
				                
		        HttpParams httpParameters = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established.
		        int timeoutConnection = 10000;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        // Set the default socket timeout (SO_TIMEOUT) 
		        // in milliseconds which is the timeout for waiting for data.
		        int timeoutSocket = 30000;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		        
				((DefaultHttpClient)client).setParams(httpParameters);
				final HttpResponse response = client.execute(request);
				
				StatusLine sl = response.getStatusLine();
				int statusCode = sl.getStatusCode();
				// A non-200 reply writes nothing; the caller's checkValid then finds no usable
				// file.
				if (statusCode != HttpStatus.SC_OK) {
					return true;
				}

				in = new BufferedInputStream(response.getEntity()
						.getContent(), IO_BUFFER_SIZE);
				wfile = new File(local);
				fout = new FileOutputStream(wfile, false);
				if (fout != null) {
					copy(in, fout);
					fout.flush();
					return true;
				} else {
					SmartLog.e(TAG, "Cannot open file for save image file");
				}
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not save Bitmap to: " + local);
				return false;
			} catch (EOFException e) {
				Log.e(TAG, "End of file: " + local);
				return false;
			} catch (IOException e) {
				Log.e(TAG, "Could not read Bitmap from: " + local);
				return false;
			} catch (Exception e) {
				Log.e(TAG, "Could not download Bitmap from: " + url);
				return false;
			} finally {
				// Both streams are closed and the client's connections are shut down on every
				// path, including the early returns.
				closeStream(in);
				closeStream(fout);
				if (client != null)
					client.getConnectionManager().shutdown();
			}
			return false;
		}

		public void run() {
			SmartLog.v(TAG, "ImageDownloadProc.run");
			while (!stop) {
				if (mList.size() == 0) {
					try {
						synchronized (mList) {
							if (mList.size() == 0 && !stop)
								mList.wait();
						}
					} catch (InterruptedException e) {
						SmartLog.e(TAG, e.toString());
					}
					continue;
				}

				ImageInfo info;
				synchronized (mList) {
					if (mList.size() == 0) {
						continue;
					}
					info = mList.get(0);
					// Set under the lock so cancelDownload leaves this entry in the list and only
					// flags it as canceled.
					info.downloading = true;
				}

				String url = info.imageURL;
				if (url != null) {
					boolean isOK = false;
					String filePath = makeCacheFileName(url);
					// An existing non-empty cache file skips the network entirely.
					if (checkCacheFile(filePath) == false) {
						// Up to three attempts. A thrown failure stops the loop and leads to an
						// error; a reply that leaves no non-empty file leads to another attempt.
						for(int i=0; i<3; i++) {
							if (downloadBitmap(url, filePath) == false) {
								// The isOK check below posts the error. A file cut off midway
								// is deleted, so it is never taken for a cached image.
								new File(filePath).delete();
								break;
							}
							if(checkValid(filePath) == true) {
								info.localPath = filePath;
								isOK = true;
								SmartLog.i(TAG, "Image download complete : "+filePath);
								break;
							}								
						}
					} else {
						info.localPath = filePath;
						isOK = true;
					}

					if (isOK == true) {
						info.localPath = filePath;

						if (info.decoding == true) {
							if (info.caching == true) {
								info.bitmap = getCacheImage(url);
							}
							if (info.bitmap == null) {
								try {
									info.bitmap = decodingImage(filePath, info.width,
										info.height, false);
								} catch (OutOfMemoryError e) {
								} catch (Throwable e) {
								}
							}
							if (info.bitmap == null) {
								File file = new File(filePath);
								file.delete();
								handler.post(new NotiRunnable(
										STATE_IMAGE_DOWNLOAD_ERROR, info));
							} else {
								SmartLog.d(TAG,
										"Image Size : "
												+ info.bitmap.getWidth()
												+ "x"
												+ info.bitmap.getHeight());

								if (info.caching) {
									addCacheImage(url, info.bitmap);
								}

								if (info.deleteAfterDecoding == true) {
									File file = new File(filePath);
									file.delete();
								}
								handler.post(new NotiRunnable(
										STATE_IMAGE_DOWNLOAD_COMPLETE, info));
							}
						} else {
							handler.post(new NotiRunnable(
									STATE_IMAGE_DOWNLOAD_COMPLETE, info));
						}
					} else {
						handler.post(new NotiRunnable(
								STATE_IMAGE_DOWNLOAD_ERROR, info));
					}
				}

				// Once downloading is set, cancelDownload never removes the head, so it is always
				// this loop's entry that is removed here.
				synchronized (mList) {
					mList.remove(0);
				}
			}
		}

		public void addImageList(ArrayList<ImageInfo> list) {
			synchronized (mList) {
				int count = list.size();
				for (int i = 0; i < count; i++) {
					mList.add(list.get(i));
				}
				mList.notify();
			}
		}

		public void addImage(ImageInfo info) {
			synchronized (mList) {
				mList.add(info);
				mList.notify();
			}
		}

		public void stopThread() {
			stop = true;
			synchronized (mList) {
				mList.notify();
			}
		}
		
		/**
		 * An entry that is being downloaded stays queued but is flagged, so run still finishes it
		 * and notifyResult then drops the result.
		 */
		public void cancelDownload(ImageDownloadManagerListener listener) {
			synchronized (mList) {
				for (int i = mList.size() - 1; i >= 0; i--) {
					ImageInfo info = mList.get(i);
					if (info.listener == listener) {
						info.canceled = true;
						if (info.downloading == false) {
							mList.remove(i);
						}
					}
				}
			}		
		}

		public void cancelDownload(String url) {
			synchronized (mList) {
				for (int i = mList.size() - 1; i >= 0; i--) {
					ImageInfo info = mList.get(i);
					if (info.imageURL.equalsIgnoreCase(url)) {
						info.canceled = true;
						if (info.downloading == false) {
							mList.remove(i);
						}
					}
				}
			}
		}

		/**
		 * The head being downloaded counts as well, because it stays in the list until run removes
		 * it; URLs match case-insensitively.
		 */
		public boolean hasSameUrl(String url) {
			synchronized (mList) {
				for (int i = mList.size() - 1; i >= 0; i--) {
					ImageInfo info = mList.get(i);
					if (info.imageURL != null) {
						if (info.imageURL.equalsIgnoreCase(url)) {
							return true;
						}
					}
				}
			}
			return false;
		}

		public int imageListCount() {
			synchronized (mList) {
				return mList.size();
			}
		}
	}

	/**
	 * Called on the main thread with one of the two STATE_ strings and the request's ImageInfo.
	 */
	public interface ImageDownloadManagerListener {
		void onImageDownloadComplete(String state, ImageInfo info);
	}

	/**
	 * Holds both the request and its result. A width or height of 0 decodes at full size. param1
	 * and param2 are not read here and return to the listener unchanged.
	 */
	public static class ImageInfo {
		public String imageURL;
		public String localPath;
		public int width, height;
		public boolean decoding;
		public boolean deleteAfterDecoding = false;
		public boolean caching = false;
		public Bitmap bitmap;
		public ImageDownloadManagerListener listener = null;
		public int param1;
		public String param2;
		/**
		 * canceled suppresses the listener callback; downloading keeps an in-flight entry from
		 * being removed by cancelDownload.
		 */
		private boolean canceled = false;
		private boolean downloading = false;
	}

	private class NotiRunnable implements Runnable {
		String state;
		ImageInfo info;

		public NotiRunnable(String state, ImageInfo info) {
			this.state = state;
			this.info = info;
		}

		/**
		 * The listener runs first. Afterwards, each worker with an empty queue is stopped, and the
		 * next reqDownload creates a fresh one.
		 */
		public void run() {
			notifyResult(state, info);

			if (imageDownloadThread != null) {
				if (imageDownloadThread.imageListCount() == 0) {
					imageDownloadThread.stopThread();
					imageDownloadThread = null;
				}
			}
			if (imageDownloadThread2 != null) {
				if (imageDownloadThread2.imageListCount() == 0) {
					imageDownloadThread2.stopThread();
					imageDownloadThread2 = null;
				}
			}
			if (decodingThread != null) {
				if (decodingThread.imageListCount() == 0) {
					decodingThread.stopThread();
					decodingThread = null;
				}
			}
		}
	}
	
	private ImageDownloadManager() {
	}	
	
	/**
	 * Creates the directory when it is absent and then deletes every file in it; the memory cache
	 * is left alone.
	 */
	public void removeAllCacheFiles() {
		if (cacheDir != null) {
			File dir = new File(cacheDir);
			if (!dir.exists()) {
				try {
					dir.mkdir();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			File[] filelist = dir.listFiles();
			if (filelist != null) {
				for (File f : filelist) {
					f.delete();
				}
			}
		}
	}
	
	private void removeOldCacheFiles() {
		if (cacheDir != null) {
			File dir = new File(cacheDir);
			if (!dir.exists()) {
				try {
					dir.mkdir();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}

			File[] filelist = dir.listFiles();
			if (filelist != null) {
				long now = new Date().getTime();
				for (File f : filelist) {
					// Example: a file last modified eight days ago is 691,200,000 ms old, which
					// exceeds 604,800,000, so it is deleted.
					if (now - f.lastModified() > CACHE_DAY) {
						f.delete();
					}
				}
			}
		}
	}
	
	/**
	 * A null listener cancels nothing, so requests that have no listener cannot be canceled this
	 * way.
	 */
	public void cancelDownload(ImageDownloadManagerListener listener) {
		if (listener != null) {
			if (imageDownloadThread != null) {
				imageDownloadThread.cancelDownload(listener);
			}
			if (imageDownloadThread2 != null) {
				imageDownloadThread2.cancelDownload(listener);
			}
			if (decodingThread != null) {
				decodingThread.cancelDownload(listener);
			}
		}
	}

	public void cancelDownload(String url) {
		if (imageDownloadThread != null) {
			imageDownloadThread.cancelDownload(url);
		}
		if (imageDownloadThread2 != null) {
			imageDownloadThread2.cancelDownload(url);
		}
		if (decodingThread != null) {
			decodingThread.cancelDownload(url);
		}
	}	
	
	/**
	 * A lookup does not change eviction order, so entries leave the cache in the order they were
	 * added.
	 */
	public Bitmap getCacheImage(String url) {
		synchronized (imageCache) {
			if (imageCache.containsKey(url)) {
				return imageCache.get(url);
			}
		}
		return null;
	}

	/**
	 * Holds at most 30 bitmaps. Example: with 30 cached, adding a 31st removes the first key in
	 * imageCacheList. An existing key is not replaced.
	 */
	private void addCacheImage(String key, Bitmap image) {
		String tmpKey;
		synchronized (imageCache) {
			if (imageCache.containsKey(key) == false) {
				int count = imageCacheList.size();
				if (count >= 30) {
					tmpKey = imageCacheList.get(0);
					imageCache.remove(tmpKey);
					imageCacheList.remove(0);
				}
				imageCache.put(key, image);
				imageCacheList.add(key);
			}
		}
	}
	
	public void clearImageCache() {
		synchronized (imageCache) {
			imageCache.clear();
			imageCacheList.clear();
		}
	}

	/**
	 * A canceled result goes to no one, so its bitmap is recycled unless the memory cache still
	 * holds it. With no listener, nothing happens.
	 */
	private void notifyResult(String state, ImageInfo info) {
		if (info.listener != null) {
			if (info.canceled == false) {
				info.listener.onImageDownloadComplete(state, info);
			} else {
				if (info.bitmap != null) {
					if(info.caching == false) 
					info.bitmap.recycle();
				}
			}
		}
	}

	public void reqDownload(ArrayList<ImageInfo> list) {
		downloadImage(list);
	}
	
	/**
	 * A cached file goes to the decoding thread unless a download of the same URL is still queued;
	 * that download may be rewriting the file.
	 */
	public void reqDownload(ImageInfo info) {
		SmartLog.i(TAG, "Request image download : "+info.imageURL);
		if(checkCacheFile(makeCacheFileName(info.imageURL))) {
			boolean downloading = false;
			if(imageDownloadThread != null) {
				if(imageDownloadThread.hasSameUrl(info.imageURL))
					downloading = true;
			}
			if(imageDownloadThread2 != null) {
				if(imageDownloadThread2.hasSameUrl(info.imageURL))
				downloading = true;
			}
			if(!downloading) {
				if(decodingThread == null) {
					decodingThread = new DecodingProc();
					decodingThread.start();
				}
				decodingThread.addImage(info);
				return;
			}
		}

		if(imageDownloadThread == null) {
			imageDownloadThread = new DownloadProc();
			imageDownloadThread.start();
		}
		if(imageDownloadThread2 == null) {
			imageDownloadThread2 = new DownloadProc();
			imageDownloadThread2.start();
		}
		
		// A URL already queued on a thread goes to that same thread. It then runs after the first
		// request and finds the cached file.
		if(imageDownloadThread.hasSameUrl(info.imageURL)) {
			imageDownloadThread.addImage(info);
			SmartLog.d(TAG, "Thread 1 has url");
		} else if(imageDownloadThread2.hasSameUrl(info.imageURL)) {
			imageDownloadThread2.addImage(info);
			SmartLog.d(TAG, "Thread 2 has url");
		} else {
			// Otherwise the shorter queue wins and ties go to thread 2. Example: with counts 2 and
			// 2, thread 2 gets the request.
			if(imageDownloadThread.imageListCount() < imageDownloadThread2.imageListCount())
				imageDownloadThread.addImage(info);
			else
				imageDownloadThread2.addImage(info);			
		}
	}
	private void downloadImage(ArrayList<ImageInfo> list) {
		for(ImageInfo info : list) {
			reqDownload(info);
		}
	}

	/**
	 * Reads the bounds first and picks a power-of-two-style sample size from the smaller ratio. It
	 * decodes with that size, then scales to fit inside width by height while keeping the aspect
	 * ratio.
	 */
	public static Bitmap decodingImage(String filename, int width, int height,
			boolean highQ) {
		boolean needScale = true;
		int scaleWidth;
		int scaleHeight;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, opts);
		if (opts.mCancel) {
			return null;
		}

		// When the bounds pass cannot read the file, outWidth and outHeight stay -1 and null is
		// returned.
		if (opts.outWidth != -1 && opts.outHeight != -1) {
			SmartLog.i(TAG, "Image size : " + opts.outWidth + "x"
					+ opts.outHeight);

			int scaleSize = 1;
			if (width != 0 && height != 0) {
				// Example: a 1000x400 image with target 200x100 gives ratios 5 and 4, so the
				// sample size is 4; the decode yields about 250x100.
				if (((float) opts.outWidth / (float) width) < ((float) opts.outHeight / (float) height)) {
					needScale = true;
					scaleSize = (int) ((float) opts.outWidth / (float) width);
				} else {
					needScale = true;
					scaleSize = (int) ((float) opts.outHeight / (float) height);
				}
			} else {
				needScale = false;
			}
			if (scaleSize < 1)
				scaleSize = 1;

			// Continuing the example: ratio 5 exceeds 4, so the width is fixed at 200 and the
			// height becomes 200*0.4 = 80.
			if (width != 0 && height != 0) {
				if (((float) opts.outWidth / (float) width) > ((float) opts.outHeight / (float) height)) {
					scaleWidth = width;
					scaleHeight = (int) (scaleWidth * ((float) opts.outHeight / (float) opts.outWidth));
				} else {
					scaleHeight = height;
					scaleWidth = (int) (scaleHeight * ((float) opts.outWidth / (float) opts.outHeight));
				}
			} else {
				scaleWidth = opts.outWidth;
				scaleHeight = opts.outHeight;
			}

			opts.inJustDecodeBounds = false;
			opts.inDither = true;
			// RGB_565 uses half the memory of ARGB_8888 and has no alpha; the workers always pass
			// false.
			if (highQ) {
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			} else {
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
			}

			opts.inSampleSize = scaleSize;
			Bitmap sourceBMP = BitmapFactory.decodeFile(filename, opts);

			Bitmap tmpBitmap = null;
			if (sourceBMP != null) {
				if (needScale) {
					tmpBitmap = Bitmap.createScaledBitmap(sourceBMP, scaleWidth,
							scaleHeight, true);
					// createScaledBitmap may return its source when the size is unchanged, and
					// recycling it would then destroy the result.
					if (tmpBitmap != sourceBMP) {
						sourceBMP.recycle();
					}
					sourceBMP = null;

					if (scaleWidth > 200 || scaleHeight > 200) {
						System.gc();
					}
				} else {
					tmpBitmap = sourceBMP;
				}

				try {
					File f = new File(filename);
					SmartLog.i(TAG,
							"Last modified time of cached image : "
									+ new Date(f.lastModified())
											.toLocaleString());
					// Touching the file marks it as recently used, so removeOldCacheFiles keeps
					// images that are still being read.
					f.setLastModified(new Date().getTime());
				} catch (Exception e) {
				}

				return tmpBitmap;
			} else {
				SmartLog.e(TAG, Thread.currentThread().getName()
						+ " : Decoding image fail");
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns null while either download thread has this URL queued, so a file that is still being
	 * written is never decoded.
	 */
	public Bitmap getCacheImageFile(String url, int w, int h, boolean highQuality) {
		if (imageDownloadThread != null) {
			if(imageDownloadThread.hasSameUrl(url)) {
				return null;
			}
		}
		if (imageDownloadThread2 != null) {
			if(imageDownloadThread2.hasSameUrl(url)) {
				return null;
			}
		}

		String filepath = makeCacheFileName(url);
		if(checkCacheFile(filepath)) {
			return decodingImage(filepath, w, h, highQuality);
		}
		return null;
	}

	public boolean existFileCache(String url) {
		String filepath = makeCacheFileName(url);
		return checkCacheFile(filepath);
	}
	
	/**
	 * The file name is the MD5 hash string of the URL, so equal URLs share one file; the path
	 * depends on cacheDir from init.
	 */
	private String makeCacheFileName(String url) {
		return cacheDir + "/" + Base64Coder.getMD5HashString(url);
	}

	/**
	 * An empty file counts as absent, so a download that wrote no bytes is never treated as a
	 * cached image.
	 */
	private boolean checkCacheFile(String filepath) {
		File file = new File(filepath);
		if (file.exists() == true && file.length() != 0) {
			SmartLog.i(TAG, filepath + " file exist in cache dir");
			return true;
		}
		return false;
	}
	
	/**
	 * Applies the same test as checkCacheFile but without logging; DownloadProc uses it after each
	 * attempt.
	 */
	private boolean checkValid(String path) {
		File file = new File(path);
		if (file.exists() == true && file.length() != 0) {
			return true;
		}
		return false;
	}	
}
