/*
 * Sends a file's bytes as the body of one authenticated POST and reads the stored URL from the
 * JSON answer; the tests pass that URL on to WebService.publish. Any failure is logged and yields
 * the empty default.
 */
package com.midetia.server;

import android.util.Log;

import com.midetia.utils.Help;
import com.midetia.utils.MidetiaCommon;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Uploads a recorded audio file to the server.
 */
public class MidetiaUpload {
	private final static String tag = MidetiaUpload.class.getSimpleName();

	/**
	 * Posts the file with Basic auth and returns the URL the server stored it under; on failure an
	 * empty URL, which the server then refuses on publish.
	 */
	public static String upLoad(String filePath, String auth) {
		// Stays empty unless the server answers 200 with a JSON body holding "url"; every
		// exception, including a missing file or key, lands in the catch and returns it.
		String audioUrl = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(MidetiaCommon.SERVER + "/upload/audio.json?v=1.0").openConnection();
			conn.setConnectTimeout(Help.DEFAULT_CONNECT_TIMEOUT);
			// Reading waits three times the shared default, while connecting uses the default as
			// is.
			conn.setReadTimeout(Help.DEFAULT_READ_TIMEOUT * 3);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "audio/mp4");
			conn.setRequestProperty("Authorization", "Basic " + auth);
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(filePath);
			byte[] buf = new byte[4096];
			int n;
			// Copies the file in 4096-byte chunks until read returns -1.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			int code = conn.getResponseCode();
			// getErrorStream can be null when the server sends no body, and the loop's null check
			// covers that.
			InputStream answer = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while (answer != null && (n = answer.read(buf)) != -1) {
				body.write(buf, 0, n);
			}
			Log.d(tag, "upload " + code + ":" + body.toString("UTF-8"));
			if (code == HttpURLConnection.HTTP_OK) {
				// A body without a "url" string throws JSONException, which the catch below
				// handles.
				audioUrl = new JSONObject(body.toString("UTF-8")).getString("url");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audioUrl;
	}
}
