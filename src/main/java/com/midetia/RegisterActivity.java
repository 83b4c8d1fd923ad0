/*
 * Registers a new account from an email and password form, then moves on to the nickname screen.
 * initParams sets the layout and fetches the shared Setting, findView binds the widgets, and
 * setListener wires their handlers, so it must run after findView. A click on the register button
 * shows a progress dialog and starts a worker thread. The thread validates the input, calls
 * WebService.register and posts one Message to a main-thread Handler, which dismisses the dialog
 * and either opens UpdateNickActivity or shows the error text.
 */
package com.midetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.midetia.entity.Response;
import com.midetia.server.WebService;
import com.midetia.utils.Setting;

import it.sauronsoftware.base64.Base64;

import org.apache.http.client.HttpClient;

public class RegisterActivity extends MidetiaBaseActivity {
	
	private static final String tag = RegisterActivity.class.getSimpleName();
	
	private EditText txtEmail;
	private EditText txtPasswd;
	private Button btnRegister;
	private CheckBox chkShowPassword;
	
	private CheckBox chkAgreement;
	private TextView registerMsg;
	private TextView agreementPortal;
	
	private Setting mySetting;
	
	/**
	 * Message codes the worker thread sends to the handler: REGISTER_OVER for success,
	 * REGISTER_ERROR with the error text in obj.
	 */
	private final static int REGISTER_OVER = 0x00;
	private final static int REGISTER_ERROR = 0x01;
	
	@Override
	protected void initParams() {
		setContentView(R.layout.register);
		
		mySetting = ((AppGlobal)getApplication()).getMySetting();
	}
	
	@Override
	protected void findView() {
		txtEmail = (EditText)findViewById(R.id.txtEmail);
		txtPasswd = (EditText)findViewById(R.id.txtPassword);
		btnRegister=(Button)this.findViewById(R.id.btnRegister);
		chkShowPassword = (CheckBox)this.findViewById(R.id.chkShowPassword);
		chkAgreement = (CheckBox)this.findViewById(R.id.chkAgreement);
		registerMsg = (TextView)this.findViewById(R.id.registerMsg);
		agreementPortal = (TextView)this.findViewById(R.id.agreementPortal);
		// Html.fromHtml renders the u tag, so the agreement title is shown underlined like a link.
		Spanned text = Html.fromHtml("同意《<u>魔方英语服务使用协议</u>》");
		agreementPortal.setText(text);
	}
	
	@Override
	protected void setListener() {
		agreementPortal.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String url = "http://www.portal.example/index.php?act=about&mdl=agreement";
				// Hands the agreement page URL to whatever app handles ACTION_VIEW, usually a
				// browser.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);				
			}
			
		});
		
		chkAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unticking the agreement box makes the button unclickable and shows a prompt to
				// read the agreement; ticking it clears the prompt.
				btnRegister.setClickable(isChecked);
				if(!isChecked) {
					registerMsg.setText("请阅读《魔方英语服务使用协议》");
				} else {
					registerMsg.setText("");
				}
			}
			
		});
		
		chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// HideReturnsTransformationMethod shows the password as plain text;
				// PasswordTransformationMethod masks it again.
				if(chkShowPassword.isChecked()) {
					txtPasswd.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				} else {
					txtPasswd
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
			
		});
		btnRegister.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event) {
				// Restores the btn_go background when the finger lifts; returning false leaves the
				// event unconsumed, so the click listener still fires.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					btnRegister.setBackgroundResource(R.drawable.btn_go);
				}
				return false;
			}
		});
		btnRegister.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				CharSequence strDialogBody = RegisterActivity.this.getString(R.string.process_dialog_body);
				final ProgressDialog dialog = ProgressDialog.show(
						RegisterActivity.this, "", strDialogBody, true);
				// Created on the main thread, so handleMessage runs there and may touch views; the
				// dialog is dismissed before either outcome is handled.
				Handler progreshandler = new Handler() {
					public void handleMessage(Message msg) {
						if (dialog != null) {
							dialog.dismiss();
						}
						switch (msg.what) {
						case REGISTER_OVER:
							Intent intent = new Intent(RegisterActivity.this,
									UpdateNickActivity.class);
							Bundle bundle = new Bundle();
							// The next screen receives showId 0.
							bundle.putInt("showId", 0);
							intent.putExtras(bundle);
							startActivity(intent);
							// Finishing takes the registration screen off the back stack, so Back
							// does not return to it.
							RegisterActivity.this.finish();
							break;
						case REGISTER_ERROR:
							String desc = (String)msg.obj;
							new AlertDialog.Builder(RegisterActivity.this)
							.setTitle("提示")
							.setMessage(desc)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
							}).show();
							break;
						}
	
					}
	
				};
	
				Thread requestThread = new Thread() {
					public void run() {
						// Message.obtain takes a message from the system pool instead of
						// allocating a new one.
						Message message = Message.obtain();
						HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();
						String email = txtEmail.getText().toString();
						email = email.trim();
						String passwd = txtPasswd.getText().toString();
						Response rc;
						// The length check comes first, so an empty or short password such as
						// "abc" (3 characters) reports the length error; the empty-field error is
						// reached only for a blank email with a password of 6 or more characters.
						if(passwd.length() < 6) {
							message.what = REGISTER_ERROR;
							message.obj = "密码不能小于6位";
						} else if (!email.equals("") && !passwd.equals("")) {
							String name = ((AppGlobal) getApplication())
									.getAndroidId();
							rc = WebService.register(httpClient, email, passwd,
									name);
							// Only error code 200 counts as success; any other code shows the
							// server's error text.
							if(rc.getErrorCode() == 200) {
								// Saves Base64 of "email:password", the HTTP Basic credential
								// form, which UpdateNickActivity reads back through
								// getUserAuthString.
								String auth = Base64.encode(email + ":" + passwd);
								mySetting.setUserAuthString(auth);
								message.what = REGISTER_OVER;
							}else {
								message.what = REGISTER_ERROR;
								message.obj = rc.getError();
							}
						} else {
							message.what = REGISTER_ERROR;
							message.obj = "用户名或者密码不能为空";
						}
						// Each branch sets what, so every click sends exactly one message.
						progreshandler.sendMessage(message);
					}
				};
				requestThread.start();
	
		}
	});
	}
}
