/*
 * Shows a user's profile (nickname, photo and a button to change the nickname) along with four
 * navigation buttons. getUserProfile shows a progress dialog and fetches the profile for the
 * current userId on a worker thread. The result comes back as a Message to a handler created in
 * that method, which dismisses the dialog and fills the views. The photo is then downloaded by
 * PosterThread on its own thread and handed to mHandler. mHandler also receives forwarded errors
 * and closes the screen through exitSystem. The userId field is shared between the UI thread and
 * the request thread, which reads it only when it runs.
 */
package com.midetia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.midetia.entity.Profile;
import com.midetia.entity.Response;
import com.midetia.server.WebService;
import com.midetia.utils.Help;
import com.midetia.utils.Setting;
import com.midetia.view.UpdateUserInfoDialog;

import org.apache.http.client.HttpClient;

public class UserProfileActivity extends MidetiaBaseActivity {

	private TextView txtNick;
	private Button btnUpdateNick;
	private TextView txtEmail;
	private Button btnMovieClip;
	private Button btnTopList;
	private Button btnMyShow;
	private Button btnMyProfile;
	private ImageView ivUserPhoto;

	/**
	 * Profile id to request. It comes from the launching intent's userId extra (0 when absent),
	 * and btnMyProfile resets it to 0 before reloading.
	 */
	private int userId;

	private Setting mySetting;

	/**
	 * Message codes: UPDATE_PIC_UI and SYSTEM_ERROR are sent to mHandler, while
	 * GET_USER_PROFILE_OVER and GET_USER_PROFILE_ERROR go to the handler built inside
	 * getUserProfile.
	 */
	private static final int INIT_USER_INFO_OVER = 0;
	private static final int INIT_USER_INFO_ERR = 1;
	private static final int GET_USER_PROFILE_OVER = 2;
	private static final int GET_USER_PROFILE_ERROR = 3;
	private static final int UPDATE_PIC_UI = 4;
	private static final int SYSTEM_ERROR = 5;

	/**
	 * Bound to the thread that constructs the activity, so worker threads post here to touch
	 * views; msg.obj is a Drawable for UPDATE_PIC_UI and a String for SYSTEM_ERROR.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PIC_UI:
				Drawable result = (Drawable) msg.obj;
				// A null Drawable from PosterThread falls back to the default avatar resource.
				if (result == null) {
					ivUserPhoto.setBackgroundResource(R.drawable.avatar);
				} else {
					ivUserPhoto.setBackgroundDrawable(result);
				}
				break;
			case SYSTEM_ERROR:
				String errorString = (String) msg.obj;
				// Carries the server's error text; exitSystem shows its fallback text when
				// there is none.
				exitSystem(errorString);
				break;
			}
		}

	};
	

	@Override
	protected void initParams() {
		setContentView(R.layout.profile);
		userId = getIntent().getIntExtra("userId", 0);

		// The shared Setting supplies the auth string used by every profile request and by the
		// nickname dialog.
		mySetting = ((AppGlobal) getApplication()).getMySetting();

		FrameLayout llMain = (FrameLayout) this.findViewById(R.id.llMain);
		llMain.setBackgroundResource(R.drawable.bg_02_01);
	}

	@Override
	protected void setData() {
		// Starts a profile load whose handler writes to txtNick, ivUserPhoto and btnUpdateNick, so
		// findView must have set them before any result arrives.
		getUserProfile();
	}

	@Override
	protected void findView() {
		super.findView();
		txtNick = (TextView) this.findViewById(R.id.txtNick);
		ivUserPhoto = (ImageView) this.findViewById(R.id.ivUserPhoto);
		btnUpdateNick = (Button) this.findViewById(R.id.btnUpdateNick);
		txtEmail = (TextView) this.findViewById(R.id.txtEmail);
		btnMovieClip = (Button) this.findViewById(R.id.btnMovieClip);
		btnTopList = (Button) this.findViewById(R.id.btnTopList);
		btnMyShow = (Button) this.findViewById(R.id.btnMyShow);
		btnMyProfile = (Button) this.findViewById(R.id.btnMyProfile);
	}

	@Override
	protected void setListener() {
		super.setListener();

		// The dialog gets the shared HttpClient and auth string; its CallBack writes the new
		// nickname straight into txtNick without fetching the profile again.
		btnUpdateNick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HttpClient httpclient = ((AppGlobal) getApplication()).getHttpClient();
				String auth = mySetting.getUserAuthString();
				UpdateUserInfoDialog updateNickDialog = new UpdateUserInfoDialog(UserProfileActivity.this,
						httpclient, auth, new CallBack() {
							public void execute(String nick) {
								txtNick.setText(nick);
							}
						});
				updateNickDialog.setDisplay();
			}
		});
		// Each nav button swaps to its _over image on press and back on release; returning false
		// leaves the event unconsumed so the click listener set below still fires.
		btnMovieClip.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnMovieClip.setBackgroundResource(R.drawable.nav_01_over);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnMovieClip.setBackgroundResource(R.drawable.nav_01);
				}
				return false;
			}

		});
		btnTopList.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnTopList.setBackgroundResource(R.drawable.nav_02_over);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnTopList.setBackgroundResource(R.drawable.nav_02);
				}
				return false;
			}

		});
		btnMyShow.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnMyShow.setBackgroundResource(R.drawable.nav_03_over);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnMyShow.setBackgroundResource(R.drawable.nav_03);
				}
				return false;
			}

		});
		btnMyProfile.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnMyProfile.setBackgroundResource(R.drawable.nav_04_over);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnMyProfile.setBackgroundResource(R.drawable.nav_04);
				}
				return false;
			}

		});
		btnMovieClip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goIntoMovieClipActivity();
			}
		});
		btnTopList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goIntoShowTopListActivity();
			}
		});
		btnMyShow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goIntoMyShowActivity();
			}
		});
		btnMyProfile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// userId must be cleared before getUserProfile, because the request thread reads
				// the field only when it runs, so this reload asks for id 0.
				userId = 0;
				getUserProfile();
			}
		});

	}

	private void getUserProfile() {

		CharSequence strDialogBody = getString(R.string.process_dialog_body);
		// Indeterminate dialog with an empty title; it stays up until progreshandler receives a
		// message, whether success or error.
		final ProgressDialog dialog = ProgressDialog.show(this, "", strDialogBody, true);

		// Created here on the calling UI thread, so its handleMessage runs there and may touch the
		// views and the dialog.
		final Handler progreshandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Dismissed before the switch, so neither outcome leaves the dialog open.
				if (dialog != null) {
					dialog.dismiss();
				}

				switch (msg.what) {

				case GET_USER_PROFILE_OVER:
					Profile currentProfile = (Profile) msg.obj;
					int currentUserId = currentProfile.getId();

					txtNick.setText(currentProfile.getName());

					String userThumbnail = currentProfile.getPhotoL();

					// getPhotoL must not return null here; an empty path skips the download and
					// leaves ivUserPhoto as it was.
					if (!userThumbnail.equals("")) {
						// the default avatar comes as a site-relative path
						if (userThumbnail.equals("/images/avatar.jpg")) {
							userThumbnail = "http://www.lessons.example" + userThumbnail;
						}
						Thread userPhotoThread = new Thread(new PosterThread(userThumbnail));
						userPhotoThread.start();
					}

					// The nickname button is hidden only when the returned id equals the requested
					// one: requesting 0 and getting 57 shows it, while requesting 57 and getting
					// 57 hides it.
					if(currentUserId ==userId){
						btnUpdateNick.setVisibility(View.INVISIBLE);
					}else{
						btnUpdateNick.setVisibility(View.VISIBLE);
					}
					break;
				case GET_USER_PROFILE_ERROR:
					// The error text is passed on unchanged as SYSTEM_ERROR, so mHandler ends in
					// exitSystem and this screen closes.
					mHandler.sendMessage(mHandler.obtainMessage(SYSTEM_ERROR, msg.obj));
					break;
				}

			}
		};

		Thread requestThread = new Thread() {
			public void run() {

				Message message = Message.obtain();
				Response rc;

				// Runs off the UI thread so the blocking WebService call does not stall the views;
				// only the Message crosses back.
				HttpClient httpclient = ((AppGlobal) getApplication()).getHttpClient();
				String auth = mySetting.getUserAuthString();

				// userId is read here at run time, not when the thread object was built.
				rc = WebService.getUserProfile(httpclient, userId, auth);
				// rc.getError() carries a Profile when the code is 200 and an error String
				// otherwise.
				message.obj = rc.getError();
				// Any code other than 200 is handled as an error.
				if (rc.getErrorCode() == 200) {
					message.what = GET_USER_PROFILE_OVER;
				} else {
					message.what = GET_USER_PROFILE_ERROR;
				}
				progreshandler.sendMessage(message);
			}
		};

		requestThread.start();

	}

	/**
	 * Uses a fixed fallback text for a null or empty message, shows it as a short toast, returns
	 * result code 4 with the launching intent to the caller and finishes.
	 */
	private void exitSystem(String errorString) {
		if (errorString == null || errorString.equals("")) {
			errorString = "请检查网络设置";
		}
		Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
		setResult(4, getIntent());
		finish();
	}

	/**
	 * The three navigation methods all start their target for result with request code 1 and
	 * differ only in class and the userIdFlag extra: 0 here and for the top list, 2 for my shows.
	 */
	private void goIntoMovieClipActivity() {
		Intent intent = new Intent(this, MidetiaHomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("userIdFlag", 0);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	private void goIntoShowTopListActivity() {
		Intent intent = new Intent(this, MyShowListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("userIdFlag", 0);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	private void goIntoMyShowActivity() {
		Intent intent = new Intent(this, MyShowListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("userIdFlag", 2);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	/**
	 * Loads one image URL on its own thread and posts the Drawable to mHandler even when it is
	 * null, so the view can fall back to the avatar.
	 */
	private class PosterThread implements Runnable {
		private String url;

		public PosterThread(String url) {
			this.url = url;
		}

		public void run() {
			Drawable bitmap = Help.loadImageFromUrl(url);
			Message message = Message.obtain();
			message.what = UPDATE_PIC_UI;
			message.obj = bitmap;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Passed to UpdateUserInfoDialog; the implementation in setListener puts the given nick into
	 * txtNick.
	 */
	public static interface CallBack {
		public void execute(String nick);

	}

}
