/*
 * Loads images from URLs into Drawables, builds an Apache HttpClient matched to the current
 * network, and sends requests through it with per-call timeouts. loadImageFromUrl decodes a stream
 * and passes the bitmap through getRoundedCornerBitmap, while getDrawable decodes without rounding
 * but with explicit timeouts. getHttpClient reads the Wi-Fi state or the preferred APN to pick a
 * network name and optional proxy, and returns a client keyed by that name. Callers pass the name
 * they already hold back in as proxy, so a new client is built only when the network changes.
 */
package com.midetia.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.ImageButton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Help {
	private final static String tag = Help.class.getSimpleName();
	/**
	 * Timeouts are in milliseconds; getDrawable triples the read timeout to 30000 ms.
	 */
	public final static int DEFAULT_CONNECT_TIMEOUT = 5000;
	public final static int DEFAULT_READ_TIMEOUT = 10000;
	public final static String VERSION = "1.0"; 
	public static MediaPlayer mMediaPlayer;
	public final static String SERVER = "http://www.learnshow.example";
	
	public final static int ACTIVITY_SHOW = 0;
	public final static int ACTIVITY_USER_PROFILE = 1;
	public final static int ACTIVITY_USER_LOGIN = 2;
	public final static int ACTIVITY_SHOW_LIST = 3;
	public final static int ACTIVITY_MAIN = 4;

	public static ImageButton btnPlayAudioInMidetiaShowList = null;

	/**
	 * Returns null if the URL is malformed, the fetch fails or nothing can be decoded; failures
	 * are printed rather than thrown.
	 */
	public static Drawable loadImageFromUrl(String url) {
		Drawable bit = null;
		Log.d(tag, "img:" + url);
		InputStream inputStream = null;
		try {
			URL url_ = new URL(url);
			// The cast assumes getContent yields a stream; if it does not, the ClassCastException
			// is caught below and null is returned.
			inputStream = (InputStream) url_.getContent();
			bit = Drawable.createFromStream(inputStream, "src");
			// If decoding gave null, the cast throws NullPointerException and null is returned. If
			// the drawable is not a BitmapDrawable, the unrounded drawable from the line above is
			// returned.
			bit = new BitmapDrawable(getRoundedCornerBitmap(((BitmapDrawable) bit).getBitmap()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed even on failure, and errors while closing are ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
		}
		return bit;
	}

	/**
	 * Builds a same-size ARGB copy whose four corners are transparent, with a 12 px radius, by
	 * masking the source with an opaque rounded rectangle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Only the alpha of this colour matters, since SRC_IN keeps the source colours; 0xff makes
		// the mask fully opaque.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent so the corners outside the rounded rectangle
		// keep zero alpha.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN draws source pixels only where the destination already has alpha, which is inside
		// the rounded rectangle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Returns null on any IOException; unlike loadImageFromUrl it applies no corner rounding.
	 */
	public static Drawable getDrawable(String url) {
		Drawable holder = null;
		Log.d(tag, "getDrawable = " + url);
		URL imageUrl = null;
		URLConnection conn = null;
		BufferedInputStream bis = null;
		try {
			imageUrl = new URL(url);
			conn = imageUrl.openConnection();
			conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
			conn.setReadTimeout(DEFAULT_READ_TIMEOUT*3);

			conn.connect();
			bis = new BufferedInputStream(conn.getInputStream());
			// available() gives only the bytes readable without blocking, not the full image size.
			Log.d(tag, "img size = " + bis.available());
			holder = Drawable.createFromStream(bis, "src");
		} catch (IOException e) {
			Log.e(tag, "Error getting bitmap", e);
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ex) {
				}
			}
		}
		if (holder == null) {
			Log.d(tag, "bm = " + holder);
		}
		return holder;
	}

	/**
	 * Synchronized so concurrent callers read the network state and build clients one at a time.
	 * With Wi-Fi on, the name is "__wifi"; otherwise it is the apn of the first preferred-APN row.
	 * Returns null when no name is found or the name equals proxy, ignoring case. Example: passing
	 * "__wifi" while Wi-Fi is still on gives null, and passing null gives a new client.
	 */
	public synchronized static Map<String, HttpClient> getHttpClient(Context context, String proxy) {
		WifiManager mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String proxyStr = null;
		String proxyName = null;
		// 80 stays only when no APN row is read; otherwise the row's port column replaces it.
		int proxyPort = 80;
		Cursor mCursor = null;
		Uri mUri = Uri.parse("content://telephony/carriers/preferapn");
		if (!mWifi.isWifiEnabled()) {
			mCursor = context.getContentResolver().query(mUri, null, null, null, null);
			if (mCursor != null) {
				Log.d(tag, "mCursor size = " + mCursor.getCount());
			}
			if (mCursor != null && mCursor.getCount() > 0) {
				// The break means only the first row is used.
				while (mCursor.moveToNext()) {
					proxyName = mCursor.getString(mCursor.getColumnIndex("apn"));
					proxyStr = mCursor.getString(mCursor.getColumnIndex("proxy"));
					proxyPort = mCursor.getInt(mCursor.getColumnIndex("port"));
					Log.d(tag, "apn = " + proxyName);
					Log.d(tag, "proxyStr = " + proxyStr);
					Log.d(tag, "port = " + proxyPort);
					break;
				}
			}

			if (mCursor != null) {
				mCursor.close();
			}
		} else {
			proxyName = "__wifi";
		}
		if (proxyName != null && (proxy == null || (!proxyName.equalsIgnoreCase(proxy)))) {
			HttpParams http_params = new BasicHttpParams();
			HttpProtocolParams.setVersion(http_params, HttpVersion.HTTP_1_1);
			HttpConnectionParams.setConnectionTimeout(http_params, DEFAULT_CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(http_params, DEFAULT_READ_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(http_params, 8192);
			HttpConnectionParams.setStaleCheckingEnabled(http_params, false);
			HttpClientParams.setRedirecting(http_params, true);
			// The pool allows at most 5 connections in total and 5 per route.
			ConnManagerParams.setMaxTotalConnections(http_params, 5);
			ConnManagerParams.setMaxConnectionsPerRoute(http_params, new ConnPerRoute() {

				@Override
				public int getMaxForRoute(HttpRoute route) {
					Log.d(tag, "HttpRoute = " + route.toString());
					return 5;
				}

			});
			// Here the read timeout is the wait, in ms, for a free pooled connection.
			ConnManagerParams.setTimeout(http_params, DEFAULT_READ_TIMEOUT);
			// A proxy is set only for a non-blank proxy column, using the port from the same row.
			if (proxyStr != null && proxyStr.trim().length() > 0) {
				HttpHost proxy1 = new HttpHost(proxyStr, proxyPort);
				ConnRouteParams.setDefaultProxy(http_params, proxy1);
			}
			// 持久连接。
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe pool lets one client serve several threads at once.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(http_params, schemeRegistry);
			HttpClient mHttpClient = new DefaultHttpClient(cm, http_params);
			Map<String, HttpClient> resultMap = new HashMap<String, HttpClient>();
			Log.d(tag, "new HttpClient");
			// The map always has exactly one entry, so the caller learns which network name this
			// client belongs to.
			resultMap.put(proxyName, mHttpClient);
			return resultMap;
		}
		return null;
	}

	public static HttpResponse request(HttpClient mHttpClient, HttpRequestBase httpGetOrPost) throws Exception {
		return request(mHttpClient, httpGetOrPost, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
	}

	/**
	 * The timeouts are written into the client's own params, so they stay in effect for later
	 * requests on the same client until changed again.
	 */
	public static HttpResponse request(HttpClient mHttpClient, HttpRequestBase httpGetOrPost, int connectTimeOut, int readTimeOut) throws ClientProtocolException, IOException {
		mHttpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeOut);
		mHttpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeOut);
		return mHttpClient.execute(httpGetOrPost);
	}
}
