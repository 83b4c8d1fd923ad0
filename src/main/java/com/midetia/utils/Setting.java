/*
 * Wraps the private preferences file "midetiaShowSetting", which holds the user's auth string and
 * a flag for showing action info. Each setter commits synchronously, so the value is stored before
 * the setter returns.
 */
package com.midetia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting {
	private SharedPreferences mySetting;

	public Setting(Context mcontext) {
		mySetting = mcontext.getSharedPreferences("midetiaShowSetting",
				Context.MODE_PRIVATE);
	}

	public String getUserAuthString() {
		// Gives an empty string, never null, when nothing has been stored.
		return mySetting.getString("userauth", "");
	}

	public void setUserAuthString(String authStr) {
		SharedPreferences.Editor myEditor = mySetting.edit();
		myEditor.putString("userauth", authStr);
		myEditor.commit();
	}
	public boolean showUserActionInfo(){
		return mySetting.getBoolean("showActionInfo",  false);
	}
	public void setUserActionInfo(boolean showActionInfo){
		SharedPreferences.Editor myEditor = mySetting.edit();
		myEditor.putBoolean("showActionInfo", showActionInfo);
		myEditor.commit();
	}
}
