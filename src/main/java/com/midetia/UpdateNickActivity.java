/*
 * Sets the user's nickname, then opens the home screen. The click handler checks the trimmed
 * nickname length and sends it, together with the auth string saved in Setting, to WebService on a
 * background thread. A main-thread Handler reads the returned Response: on success it records the
 * user action flag and opens MidetiaHomeActivity, otherwise it shows a failure dialog.
 */
package com.midetia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.midetia.entity.Response;
import com.midetia.server.WebService;
import com.midetia.utils.Setting;

import org.apache.http.client.HttpClient;

public class UpdateNickActivity extends MidetiaBaseActivity {
	
	private static final String tag = UpdateNickActivity.class.getSimpleName();
	
	private EditText txtNick;
	private Button btnUpdateNick;
	
	private Setting mySetting;
	
	@Override
	protected void initParams() {
		setContentView(R.layout.nick);
		
		mySetting = ((AppGlobal)getApplication()).getMySetting();
	}
	
	@Override
	protected void findView() {
		txtNick=(EditText)this.findViewById(R.id.txtNick);
    	btnUpdateNick=(Button)this.findViewById(R.id.btnUpdateNick);
	}
	
	@Override
	protected void setListener() {
		btnUpdateNick.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				final HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();
				String nick = txtNick.getText().toString();
				nick = nick.trim();
				// The nickname is trimmed before the check, so " abcde " counts 5 characters and
				// is rejected; 6 or more characters pass.
				if(nick.length() < 6) {
					new AlertDialog.Builder(UpdateNickActivity.this)
					.setTitle("提示")
					.setMessage("昵称需要多于6位字符")
					.setPositiveButton("确定", new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog, int which) {
							
						}
						
					}).show();
				} else {
					// The Base64 credential that RegisterActivity stored after a successful
					// registration; it is held in a final local so the worker thread can use it.
					final String auth = mySetting.getUserAuthString();
					final String newNick = nick;
					// The request runs off the main thread; its answer is shown back on it.
					final Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							Response rc = (Response) msg.obj;
							if(rc.getErrorCode() == 200) {
								// The user action flag is set only on code 200, before the home
								// screen opens with showId 0 and this screen finishes.
								mySetting.setUserActionInfo(true);
								Intent intent = new Intent(UpdateNickActivity.this,
										MidetiaHomeActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("showId", 0);
								intent.putExtras(bundle);
								startActivity(intent);
								UpdateNickActivity.this.finish();
							}else {
								new AlertDialog.Builder(UpdateNickActivity.this)
								.setTitle("提示")
								.setMessage("修改昵称失败，请稍候再试")
								.setPositiveButton("确定", new DialogInterface.OnClickListener(){

									public void onClick(DialogInterface dialog, int which) {
								
									}
							
								}).show();
							}				
						}
					};
					new Thread() {
						public void run() {
							// obtainMessage(0, ...) puts the Response in obj; the handler never
							// checks what.
							handler.sendMessage(handler.obtainMessage(0, WebService.updateNick(httpClient, newNick, auth)));
						}
					}.start();
				}
			}
			
		});
	}
}
