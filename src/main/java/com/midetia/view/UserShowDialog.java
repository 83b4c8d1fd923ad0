/*
 * Shows a text-entry dialog anchored near the bottom of the screen and hands the typed text to the
 * CallBack given to setDisplay. The dialog makes no network call of its own.
 */
package com.midetia.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.fun.CallBack.CallBack;
import com.midetia.R;

public class UserShowDialog extends Dialog{
	private Window window = null; 
	private Button btnSubmit,btnCancel;

	public UserShowDialog(Context context) {
		super(context);
	}
  

	public void setDisplay(final CallBack callBack){
		setContentView(R.layout.user_show_dialog);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		// Declared final so the click listener can read it. It is not kept as a field.
		final EditText txtUserShow = (EditText) findViewById(R.id.txtUserShow);

		setProperty();
		setTitle("发布魔方秀");
		show();

		btnSubmit.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// The text is passed exactly as typed, so to the callback an empty submit looks
				// the same as Cancel.
				callBack.execute(txtUserShow.getText().toString());
				UserShowDialog.this.dismiss();
			}
		});        
		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Cancel also calls back, with an empty string, so the caller is told whichever
				// button is pressed.
				callBack.execute("");
				UserShowDialog.this.dismiss();
			}
		});        
	}  
	
	
	private void setProperty(){
		window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;					//设置要显示的x坐标
		wl.y = 180;					//设置要显示的y坐标

		wl.alpha = 1.0f;			//设置透明度
		// With BOTTOM gravity, y is measured up from the bottom edge.
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);    	
	}


}
