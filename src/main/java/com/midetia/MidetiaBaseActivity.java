package com.midetia;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: onCreate runs initParams, then findView, setListener and setData.
 */
public abstract class MidetiaBaseActivity extends Activity {

	protected final String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		findView();
		setListener();
		setData();
	}

	protected abstract void initParams();

	protected void findView() {
	}

	protected void setListener() {
	}

	protected void setData() {
	}
}
