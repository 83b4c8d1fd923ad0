/*
 * Restarts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, closing activities above it, and passes the
 * EXIT_APPLICATION flag extra for that screen to act on.
 */
package com.midetia;

import android.content.Context;
import android.content.Intent;

public class SysUtil {
	public static final int EXIT_APPLICATION = 1;
	private Context mContext;
	
	public SysUtil(Context context) {
		mContext = context;
	}
	
	public void exit() {
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, LoginActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtra("flag", EXIT_APPLICATION);
		mContext.startActivity(mIntent);
	}

}
