package com.midetia;

import android.app.Application;
import android.provider.Settings;

import com.midetia.utils.Help;
import com.midetia.utils.Setting;

import java.util.Map;

import org.apache.http.client.HttpClient;

/**
 * Holds what the screens share: the settings, the HTTP client and the device id.
 */
public class AppGlobal extends Application {

	private Setting mySetting;
	private HttpClient httpClient;
	/**
	 * The network the client was built for; Help builds a new one only when it has changed.
	 */
	private String networkName;

	public synchronized Setting getMySetting() {
		if (mySetting == null) {
			mySetting = new Setting(this);
		}
		return mySetting;
	}

	public synchronized HttpClient getHttpClient() {
		Map<String, HttpClient> clients = Help.getHttpClient(this, networkName);
		if (clients != null) {
			for (Map.Entry<String, HttpClient> entry : clients.entrySet()) {
				networkName = entry.getKey();
				httpClient = entry.getValue();
			}
		}
		return httpClient;
	}

	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
