/*
 * Shows an image dialog near the bottom of the screen that closes when the image is tapped;
 * setDisplay inflates the layout, places the window and shows it in one call.
 */
package com.midetia.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.midetia.R;

public class InfoDialog extends Dialog {

	private ImageView iv;

	private Window window = null;

	public InfoDialog(Context context) {
		super(context);
	};

	public void setDisplay() {

		setContentView(R.layout.info_dialog);
		iv = (ImageView) findViewById(R.id.ivInfo);
		setProperty();// 此方法用来设置dialog的位置等属性
		this.show();

		iv.setOnClickListener(new android.view.View.OnClickListener() {
			// 点击图片关闭对话框
			public void onClick(View v) {
				InfoDialog.this.dismiss();
			}
		});
	}

	private void setProperty() {

		window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		// With bottom gravity, y lifts the window 180 pixels above the bottom edge, and alpha 1.0
		// keeps it fully opaque.
		wl.x = 0;
		wl.y = 180;
		wl.alpha = 1.0f;
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);
	}
}
