package com.midetia.server;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.midetia.utils.Help;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images by URL on a worker thread and keeps them cached; the callback runs on the thread
 * that asked, which is the UI thread.
 */
public class ImagesService {

	private static final Map<String, SoftReference<Drawable>> roundedCache = new HashMap<String, SoftReference<Drawable>>();
	private static final Map<String, SoftReference<Drawable>> plainCache = new HashMap<String, SoftReference<Drawable>>();

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Rounded corners, for list rows.
	 */
	public static Drawable loadDrawable(String imageUrl, ImageCallback imageCallback) {
		return load(roundedCache, true, imageUrl, imageCallback);
	}

	public static Drawable loadPlainDrawable(String imageUrl, ImageCallback imageCallback) {
		return load(plainCache, false, imageUrl, imageCallback);
	}

	/**
	 * Returns the cached drawable, or null after starting the load.
	 */
	private static Drawable load(final Map<String, SoftReference<Drawable>> cache, final boolean rounded,
			final String imageUrl, final ImageCallback imageCallback) {
		synchronized (cache) {
			SoftReference<Drawable> ref = cache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			public void run() {
				Drawable drawable = rounded ? Help.loadImageFromUrl(imageUrl) : Help.getDrawable(imageUrl);
				if (drawable != null) {
					synchronized (cache) {
						cache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
		return null;
	}
}
