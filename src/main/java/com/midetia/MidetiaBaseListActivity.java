package com.midetia;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base of the app's list screens: onCreate runs initParams, then findView, setListener and setList.
 */
public abstract class MidetiaBaseListActivity extends ListActivity {

	protected final String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
		findView();
		setListener();
		setList();
	}

	protected abstract void initParams();

	protected void findView() {
	}

	protected void setListener() {
	}

	protected void setList() {
	}
}
