/*
 * Shows the login form and, on a tap, runs WebService.login on a worker thread with a Basic-auth
 * text built from the email and password. A Handler made on the UI thread receives the outcome as
 * a Message, closes the progress dialog, and then either opens the home screen or shows the error
 * in an alert. The base class calls initParams, findView and setListener in that order, so the
 * layout is set before any view is looked up. Only a successful login writes the auth into the
 * shared Setting.
 */
package com.midetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.midetia.entity.Response;
import com.midetia.server.WebService;
import com.midetia.utils.Setting;

import it.sauronsoftware.base64.Base64;

import org.apache.http.client.HttpClient;

/**
 * The launcher: logs in with email and password. Started with the flag SysUtil.EXIT_APPLICATION,
 * it closes at once, which ends the app.
 */
public class LoginActivity extends MidetiaBaseActivity {

	private EditText txtEmail;
	private EditText txtPasswd;
	private CheckBox chkShowPassword;
	private Button btnRegister;
	private Button btnLogin;

	/**
	 * The app-wide Setting held by AppGlobal; the auth written into it here outlives this screen.
	 */
	private Setting mySetting;

	/**
	 * Values of Message.what sent from the login thread to the Handler: 0 on success, and 1 on
	 * failure with the error text in obj.
	 */
	private final static int LOGIN_OVER = 0x00;
	private final static int LOGIN_ERROR = 0x01;

	@Override
	protected void initParams() {
		setContentView(R.layout.login);

		mySetting = ((AppGlobal) getApplication()).getMySetting();
		// finish only marks the screen as finishing; onCreate still goes on to findView and
		// setListener, and the screen then closes.
		if (getIntent().getIntExtra("flag", 0) == SysUtil.EXIT_APPLICATION) {
			finish();
		}
	}

	@Override
	protected void findView() {
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPasswd = (EditText) findViewById(R.id.txtPassword);
		chkShowPassword = (CheckBox) findViewById(R.id.chkShowPassword);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnLogin = (Button) findViewById(R.id.btnLogin);
	}

	@Override
	protected void setListener() {
		chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it again.
				if (isChecked) {
					txtPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					txtPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Only the email is trimmed; the password is taken exactly as typed, so its spaces
				// count.
				final String email = txtEmail.getText().toString().trim();
				final String passwd = txtPasswd.getText().toString();
				// The email is checked after trimming, so one made only of spaces is refused too,
				// and nothing is sent to the server.
				if (email.equals("") || passwd.equals("")) {
					showAlert("用户名或者密码不能为空");
					return;
				}
				CharSequence strDialogBody = getString(R.string.process_dialog_body);
				final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, "", strDialogBody, true);
				// Created here on the UI thread, so handleMessage runs there even though the login
				// thread sends the message; it closes the progress dialog before acting on the
				// result.
				final Handler progreshandler = new Handler() {
					public void handleMessage(Message msg) {
						if (dialog != null) {
							dialog.dismiss();
						}
						switch (msg.what) {
						case LOGIN_OVER:
							Intent intent = new Intent(LoginActivity.this, MidetiaHomeActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("showId", 0);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case LOGIN_ERROR:
							showAlert((String) msg.obj);
							break;
						}
					}
				};

				// The login request runs off the UI thread, and its result comes back only through
				// progreshandler.
				new Thread() {
					public void run() {
						Message message = Message.obtain();
						HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();
						String auth = Base64.encode(email + ":" + passwd);
						Response rc = WebService.login(httpClient, auth);
						// Only status 200 counts as success, and only then is the auth saved, so a
						// failed attempt leaves any earlier stored auth as it was.
						if (rc.getErrorCode() == 200) {
							mySetting.setUserAuthString(auth);
							message.what = LOGIN_OVER;
						} else {
							message.what = LOGIN_ERROR;
							// On failure the Response's error holds the message text, which the
							// handler shows in an alert.
							message.obj = rc.getError();
						}
						progreshandler.sendMessage(message);
					}
				}.start();
			}
		});
	}

	/**
	 * One button whose listener does nothing, so tapping it just closes the dialog.
	 */
	private void showAlert(String desc) {
		new AlertDialog.Builder(LoginActivity.this)
		.setTitle("提示")
		.setMessage(desc)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
}
