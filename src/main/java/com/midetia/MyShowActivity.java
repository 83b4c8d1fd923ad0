/*
 * Shows one movie clip chosen by the "showId" intent extra and lets the user record a spoken take
 * of it, play that take back, and upload and publish it with a short text. It also plays the audio
 * of up to four other users' takes of the same clip. Network work runs on plain threads that post
 * results to Handlers made on the main thread. The clip request chains into the profile request,
 * and a successful profile request starts the thumbnail download. One MediaPlayer field is shared
 * by all five play buttons, with isAudioPlaying, loadingFalg and btnSpeakInMidetiaShowMain
 * tracking which button owns it, and a failed clip or profile request ends the activity through
 * exitSystem.
 */
package com.midetia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fun.CallBack.CallBack;
import com.midetia.entity.MovieClip;
import com.midetia.entity.Profile;
import com.midetia.entity.Response;
import com.midetia.entity.Show;
import com.midetia.server.ImagesService;
import com.midetia.server.MidetiaUpload;
import com.midetia.server.WebService;
import com.midetia.utils.Help;
import com.midetia.utils.Setting;
import com.midetia.view.MediaPlayerView;
import com.midetia.view.MyVideoView;
import com.midetia.view.UserShowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;

public class MyShowActivity extends MidetiaBaseActivity {

	/**
	 * msg.what codes for mHandler and for the handlers made in getMovieClipById, getUserProfile
	 * and uploadFile; each handler switches only on the codes it expects, and any other code
	 * passes through its switch without effect.
	 */
	private static final int INIT_SHOW_OVER = 0;
	private static final int START_PLAY = 1;
	private static final int STOP_PLAY = 2;
	private static final int PLAY_ERR = 3;
	private static final int UPLOAD_END = 4;
	private static final int UPDATE_PIC_UI = 5;
	private static final int INIT_SHOW_ERR = 6;
	private static final int GET_USER_PROFILE_OVER = 7;
	private static final int GET_USER_PROFILE_ERROR = 8;
	private static final int INIT_OTHER_MOFUNSHOW = 9;
	private static final int SYSTEM_ERROR = 10;

	private static final boolean AUDIO_PLAY = true;
	private static final boolean AUDIO_RECORD = false;

	/**
	 * Hint dialog built by initInfoDialog, kept in a field so the image's click listener can
	 * cancel it.
	 */
	private Dialog dialog = null;
	private ImageView ivUserThumbnail;
	private Window window = null;

	private String movieName;
	private String movieClipName;
	private String videoUrl;

	/**
	 * Read from the "showId" extra, 0 when absent; it keys the clip request, the list of other
	 * takes, the publish call and the extras handed to MyShowListActivity.
	 */
	private int movieClipId;

	private LinearLayout llplayer;
	private LinearLayout llUserAudio;
	private MyVideoView vv;
	/**
	 * Starts empty and is replaced only by the list posted with INIT_OTHER_MOFUNSHOW; until then,
	 * or if that request fails, every btnPlayShow button finds too few entries and only shows its
	 * no-audio toast.
	 */
	private ArrayList<Show> showList;
	private boolean bIsPaused;
	/**
	 * Toggled only by btnSpeak, true from the tap that starts recording until the next tap. It is
	 * set true even when startRecord failed and only toasted, so the next tap still runs the stop
	 * branch.
	 */
	private boolean isPlayOrRecord;
	/**
	 * False while the recorder runs and true once stopRecord has stopped it; onStop reads it so it
	 * only stops a recorder that is still running.
	 */
	private boolean isStopRecord;
	private MediaRecorder mMediaRecorder;
	private Setting mySetting;
	private TextView tvShowContent;
	private TextView tvShowRemark;
	private Button btnSpeak;
	private Button btnUpload;
	private Button btnMoreMidetiaShow;
	private Button btnPlayAudio;
	/**
	 * The play button whose clip was started or stopped last, shared by all five play buttons; a
	 * tap compares itself with it to tell a stop from a switch, and onPause and onStop reset its
	 * icon.
	 */
	private Button btnSpeakInMidetiaShowMain = null;
	private boolean sdCardExists;
	/**
	 * The one player shared by all play buttons. playAudio assigns it on its worker thread, while
	 * the click handlers, onCompletion, onPause and onStop release it and set it to null.
	 */
	private MediaPlayer mMediaPlayer;
	private File myRecAudioDir;
	/**
	 * Fixed path of the take, set by startRecord; whether it exists as a file decides whether the
	 * own-take play button and the upload button act or only toast.
	 */
	private File myRecAudioFile;
	private TextView txtUserName;
	private ImageButton btnVideoPlay;
	private MediaPlayerView mv;
	private LinearLayout loading;
	/**
	 * Lets buffering updates below 100 percent show the loading panel. Each play tap sets it true,
	 * and a tap that stops playback sets it false so later buffering callbacks do not show the
	 * panel again.
	 */
	private boolean loadingFalg = true;
	private Button btnPlayShow01;
	private Button btnPlayShow02;
	private Button btnPlayShow03;
	private Button btnPlayShow04;
	/**
	 * True when the last tap left a clip playing. It stays true after a clip ends by itself, which
	 * is why the buttons also test mMediaPlayer == null: onCompletion nulls the player, so the
	 * next tap starts a new clip.
	 */
	private boolean isAudioPlaying = false;

	/**
	 * Reads the clip id and the shared Setting before any request uses them, and gives showList an
	 * empty list so the play buttons can test its size before the other takes arrive.
	 */
	@Override
	protected void initParams() {
		setContentView(R.layout.show);

		movieClipId = getIntent().getIntExtra("showId", 0);
	    mySetting = ((AppGlobal)getApplication()).getMySetting();
		showList = new ArrayList<Show>();
	}

	/**
	 * Looks up every view the listeners and handlers use; setListener dereferences these buttons,
	 * so this lookup has to run before it.
	 */
	@Override
	protected void findView() {
		tvShowContent = (TextView) findViewById(R.id.showContent);
		tvShowRemark = (TextView) findViewById(R.id.showRemark);
		btnSpeak = (Button) findViewById(R.id.btnAudioRecord);
		btnVideoPlay = (ImageButton) findViewById(R.id.btnVideoPlay);
		btnPlayAudio = (Button) findViewById(R.id.btnPlayAudio);
		btnUpload = (Button) findViewById(R.id.btnUpload);
		btnMoreMidetiaShow = (Button) findViewById(R.id.btnMoreMidetiaShow);
		ivUserThumbnail = (ImageView) findViewById(R.id.ivUserThumbnail);
		llplayer = (LinearLayout) findViewById(R.id.llplayer);
		llUserAudio = (LinearLayout) findViewById(R.id.llUserAudio);
		btnPlayShow01 = (Button) findViewById(R.id.btnPlayShow01);
		btnPlayShow02 = (Button) findViewById(R.id.btnPlayShow02);
		btnPlayShow03 = (Button) findViewById(R.id.btnPlayShow03);
		btnPlayShow04 = (Button) findViewById(R.id.btnPlayShow04);
		txtUserName = (TextView) findViewById(R.id.txtUserName);
		loading = (LinearLayout) findViewById(R.id.loading);

	}

	/**
	 * Created during construction on the main thread, so messages posted here by playAudio
	 * callbacks, PosterThread, InitOtherMofunshowThread and the error paths of the request
	 * handlers change views on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Sent when a player errs or finishes; it resets every play icon to the idle image,
			// because the handler does not know which button had been playing.
			case STOP_PLAY:

				btnSpeak.setEnabled(true);
				btnPlayAudio.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow01.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow02.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow03.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow04.setBackgroundResource(R.drawable.btn_play);
				break;

			case PLAY_ERR:

				Toast.makeText(MyShowActivity.this, "播放音频失败",
						Toast.LENGTH_SHORT).show();
				btnPlayAudio.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow01.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow02.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow03.setBackgroundResource(R.drawable.btn_play);
				btnPlayShow04.setBackgroundResource(R.drawable.btn_play);
				mMediaPlayer.reset();
				
				
				break;

			// Thumbnail posted by PosterThread; a null drawable falls back to the bundled avatar.
			case UPDATE_PIC_UI:
				Drawable d = (Drawable) msg.obj;
				if(d==null)
					ivUserThumbnail.setBackgroundResource(R.drawable.avatar) ;
				else
					ivUserThumbnail.setBackgroundDrawable(d);
				break;
	
			// The payload is the Response error field of a successful list request, which
			// InitOtherMofunshowThread forwards unchanged.
			case INIT_OTHER_MOFUNSHOW:
		
				ArrayList<Show> rc = (ArrayList<Show>) msg.obj;
				initOthersMidetiaShow(rc);
				break;
				
			case SYSTEM_ERROR:
				String errorString = (String) msg.obj;
				// SYSTEM_ERROR carries the server's error text; exitSystem shows its default
				// network text when there is none.
				exitSystem(errorString);
				break;
			}

		}
	};

	/**
	 * audioUrl is either a remote clip URL taken from showList or the absolute path of the
	 * recorded take.
	 */
	private void playAudio(final String audioUrl) {

		// Playback is prepared on a new thread because prepare() blocks until the source is ready,
		// and the source can be a remote URL. Each call replaces mMediaPlayer; a player that is
		// still playing is stopped first, and the old one is released. The thread works on its own
		// player, so a tap that releases mMediaPlayer meanwhile only makes its calls fail.
		Runnable r = new Runnable() {

			public void run() {

				try {

					mHandler.sendEmptyMessage(START_PLAY);

					// The click handlers release and null the player before they switch clips, so
					// on that path this finds null and only the new player is set up.
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
					}
					final MediaPlayer player = new MediaPlayer();
					mMediaPlayer = player;
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					
					// Shows the loading panel while buffering is below 100 percent, but only if
					// loadingFalg allows it, and hides the panel once buffering reaches 100
					// percent.
					player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() { 
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {   
                                Log.d(tag, "loaded:" + Integer.toString(percent) + "%"); 
                                if (percent < 100) { 
                                	if(loadingFalg)
                                		loading.setVisibility(View.VISIBLE) ; 
                                } else { 
                                	loading.setVisibility(View.GONE) ; 
                                } 
                       } 
               });
					
					// Resets the failed player and posts STOP_PLAY to restore the icons; returning
					// false makes MediaPlayer also call the completion listener below, which
					// releases the player.
					player.setOnErrorListener(new OnErrorListener() {
									
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {							
							mp.reset();
							mHandler.sendEmptyMessage(STOP_PLAY) ;
							return false;
						}
					});

					player
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								// Releases whatever player mMediaPlayer holds at that moment and
								// nulls it, so the next tap on any play button sees null and
								// starts afresh; STOP_PLAY then resets the icons.
								public void onCompletion(MediaPlayer mp) {

									if (mMediaPlayer != null) {
										// After an error the player is reset, and stop() is refused.
										if (mMediaPlayer.isPlaying()) {
											mMediaPlayer.stop();
										}
										mMediaPlayer.release();
										mMediaPlayer = null;
									}
									mHandler.sendEmptyMessage(STOP_PLAY);
								}
							});

					player.setDataSource(MyShowActivity.this,Uri.parse(audioUrl));

					// prepare blocks until the source can play, and start needs the prepared
					// state. A source that cannot be opened throws from setDataSource or prepare,
					// the catches below only log it, and the thread ends.
					player.prepare();
					player.start();

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		new Thread(r).start();

	}

	/**
	 * The five play buttons share one toggle pattern over mMediaPlayer, isAudioPlaying and
	 * btnSpeakInMidetiaShowMain; btnSpeak toggles recording, and the two touch listeners only swap
	 * pressed images.
	 */
	@Override
	protected void setListener() {
		isPlayOrRecord = false;// 不处于录音或播放状态

		btnSpeak.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Each tap flips between starting and stopping a recording; starting needs mounted
				// external storage, because the take is written there.
				if (isPlayOrRecord == false) {

					sdCardExists = Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED);

					if (!sdCardExists) {

						Toast.makeText(MyShowActivity.this, "请插入SD Card",
								Toast.LENGTH_LONG).show();

					} else {

						btnSpeak.setBackgroundResource(R.drawable.icon_s) ;
						startRecord();
						isPlayOrRecord = true;
						// While the recorder writes the take, upload, own-take playback and the
						// list screen stay disabled; the stop branch enables them again.
						btnUpload.setEnabled(false);
						btnPlayAudio.setEnabled(false);
						btnMoreMidetiaShow.setEnabled(false);
					}

				} else {

					stopRecord();
					isPlayOrRecord = false;
					btnSpeak.setBackgroundResource(R.drawable.icon_l);
					btnUpload.setEnabled(true);
					btnPlayAudio.setEnabled(true);
					btnMoreMidetiaShow.setEnabled(true);

				}

			}
		});
		
		
		// Toggles playback of the first other take. Trace: tapping 01 with nothing playing starts
		// clip 0, sets isAudioPlaying true and remembers 01. Tapping 02 then releases the player,
		// resets 01's icon, starts clip 1 and leaves the flag true. Tapping 02 again releases the
		// player, shows the idle icon, hides loading and sets the flag false.
		btnPlayShow01.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Button btn = (Button) v ;	// 自定义按钮变量
				loadingFalg = true ;
				
				// The slot needs at least one take, so showList.get(0) is only reached when the
				// list is long enough.
				if (showList.size() >= 1) {
					// Starts a clip when no player exists, as after onCompletion or onPause nulled
					// it, or when the last tap stopped playback.
					if (mMediaPlayer == null || !isAudioPlaying) {
						playAudio(showList.get(0).getAttachmentMofunshowAudio());
						btn.setBackgroundResource(R.drawable.btn_onair_03);
						isAudioPlaying = true;
					}  else {
						
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						mMediaPlayer.release();
						mMediaPlayer = null;
							
							//点击的不是上次播放的按钮
							if ((btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn)) {
								btnSpeakInMidetiaShowMain.setBackgroundResource(R.drawable.btn_play);
								btn.setBackgroundResource(R.drawable.btn_onair_03);
								playAudio(showList.get(0).getAttachmentMofunshowAudio());
							} else {
								btn.setBackgroundResource(R.drawable.btn_play);
								loading.setVisibility(View.GONE) ;
								loadingFalg = false ;
							}
							
						// This ends false after a stop and true after a switch to another clip,
						// so the next tap on the clip that now plays stops it.
						isAudioPlaying = (btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn);
					}
					
					// Remembered on every path so the next tap, on this or another button, can
					// tell a stop from a switch.
					btnSpeakInMidetiaShowMain = btn;  // 保存此运行的按钮到全局变量
				} else {
					Toast.makeText(getApplicationContext(), "暂时没有音频", Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		// Same toggle for the second slot, reading index 1 and needing at least two takes.
		btnPlayShow02.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Button btn = (Button) v;

				loadingFalg = true ;
				
				if (showList.size() >= 2) {
					
					if (mMediaPlayer == null || !isAudioPlaying) {
						playAudio(showList.get(1)
								.getAttachmentMofunshowAudio());
						btn.setBackgroundResource(R.drawable.btn_onair_03);
						isAudioPlaying = true;
					}  else {	
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
							}
							mMediaPlayer.release();
							mMediaPlayer = null;

							//点击的不是上次播放的按钮
							if ((btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn)) {
								btnSpeakInMidetiaShowMain.setBackgroundResource(R.drawable.btn_play);
								btn.setBackgroundResource(R.drawable.btn_onair_03);
								playAudio(showList.get(1).getAttachmentMofunshowAudio());
							} else {
								btn.setBackgroundResource(R.drawable.btn_play);
								loading.setVisibility(View.GONE) ;
								loadingFalg = false ;
							}
							
						isAudioPlaying = (btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn);
					}
					
					btnSpeakInMidetiaShowMain = btn;

				} else {
					Toast.makeText(getApplicationContext(), "暂时没有音频",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		// Same toggle for the third slot, reading index 2 and needing at least three takes.
		btnPlayShow03.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Button btn = (Button) v;

				loadingFalg = true ;
				
				if (showList.size() >= 3) {
					
					
					if (mMediaPlayer == null || !isAudioPlaying) {
						playAudio(showList.get(2)
								.getAttachmentMofunshowAudio());
						btn.setBackgroundResource(R.drawable.btn_onair_03);
						isAudioPlaying = true;
					}  else {
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
							}
							mMediaPlayer.release();
							mMediaPlayer = null;

							//点击的不是上次播放的按钮
							if ((btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn)) {
								btnSpeakInMidetiaShowMain.setBackgroundResource(R.drawable.btn_play);
								btn.setBackgroundResource(R.drawable.btn_onair_03);
								playAudio(showList.get(2).getAttachmentMofunshowAudio());
							} else {
								btn.setBackgroundResource(R.drawable.btn_play);
								loading.setVisibility(View.GONE) ;
								loadingFalg = false ;
							}
							
						isAudioPlaying = (btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn);
					}
					
					btnSpeakInMidetiaShowMain = btn;

				} else {
					Toast.makeText(getApplicationContext(), "暂时没有音频",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		
		// Same toggle for the fourth slot, reading index 3 and needing at least four takes.
		btnPlayShow04.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Button btn = (Button) v;

				loadingFalg = true ;
				
				if (showList.size() >= 4) {
					
					if (mMediaPlayer == null || !isAudioPlaying) {
						playAudio(showList.get(3)
								.getAttachmentMofunshowAudio());
						btn.setBackgroundResource(R.drawable.btn_onair_03);
						isAudioPlaying = true;
					} else {
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
							}
							mMediaPlayer.release();
							mMediaPlayer = null;

							if ((btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn)) {
								btnSpeakInMidetiaShowMain.setBackgroundResource(R.drawable.btn_play);
								btn.setBackgroundResource(R.drawable.btn_onair_03);
								playAudio(showList.get(3).getAttachmentMofunshowAudio());
							} else {
								btn.setBackgroundResource(R.drawable.btn_play);
								loading.setVisibility(View.GONE) ;
								loadingFalg = false ;
							}

						isAudioPlaying = (btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn);
					}
					
					btnSpeakInMidetiaShowMain = btn;

				} else {
					Toast.makeText(getApplicationContext(), "暂时没有音频",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		// Shows the pressed upload image while the finger is down; returning false lets the click
		// listener still receive the tap.
		btnUpload.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnUpload.setBackgroundResource(R.drawable.btn_fb_over);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnUpload.setBackgroundResource(R.drawable.btn_fb);
				}
				return false;
			}
		});

		btnMoreMidetiaShow.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btnMoreMidetiaShow
							.setBackgroundResource(R.drawable.btn_more_over);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					btnMoreMidetiaShow
							.setBackgroundResource(R.drawable.btn_more);
				}
				return false;
			}
		});

		// Opens the list of takes for this clip, passing the clip id with userIdFlag and showDock
		// both set to -1.
		btnMoreMidetiaShow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(MyShowActivity.this,
						MyShowListActivity.class);

				Bundle bundle = new Bundle();
				bundle.putInt("movieClipId", movieClipId);
				bundle.putInt("userIdFlag", -1);
				bundle.putInt("showDock", -1);
				intent.putExtras(bundle);
				startActivityForResult(intent, 0);

			}
		});

		// Needs an existing take file. UserShowDialog collects the short text and hands it to the
		// String form of execute, which starts the upload of the take; the int form does nothing
		// here.
		btnUpload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (myRecAudioFile != null && myRecAudioFile.isFile()) {

					UserShowDialog uploadPopo = new UserShowDialog(
							MyShowActivity.this);
					uploadPopo.setDisplay(
							new CallBack() {
								public void execute(int responseId) {

								}
								// show the short text
								public void execute(String shortShow) {
									uploadFile(myRecAudioFile.getAbsolutePath(), shortShow);
								}
							});

				} else {

					Toast.makeText(MyShowActivity.this, "您还没有录入音频",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Same toggle as the btnPlayShow buttons, but it plays the local take by its absolute
		// path. It shares btnSpeakInMidetiaShowMain with them, so tapping it while another take
		// plays switches to the own take.
		btnPlayAudio.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Button btn = (Button) v;

				loadingFalg = true ;
				
				if (myRecAudioFile != null && myRecAudioFile.isFile()) {
					
	
					if (mMediaPlayer == null || !isAudioPlaying) {
						playAudio(myRecAudioFile.getAbsolutePath());
						btn.setBackgroundResource(R.drawable.btn_onair_03);
						isAudioPlaying = true;
					} else {
							if (mMediaPlayer.isPlaying()) {
								mMediaPlayer.stop();
							}
							mMediaPlayer.release();
							mMediaPlayer = null;
							
							if ((btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn)) {
								btnSpeakInMidetiaShowMain.setBackgroundResource(R.drawable.btn_play);
								btn.setBackgroundResource(R.drawable.btn_onair_03);
								playAudio(myRecAudioFile.getAbsolutePath());
							} else {
								btn.setBackgroundResource(R.drawable.btn_play);
								loading.setVisibility(View.GONE) ;
								loadingFalg = false ;
							}
							
						isAudioPlaying = (btnSpeakInMidetiaShowMain!=null)&&(btnSpeakInMidetiaShowMain != btn);
					}

					btnSpeakInMidetiaShowMain = btn;

				} else {
					Toast.makeText(MyShowActivity.this, "您还没有录入音频",	Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Starts the clip request, shows the hint dialog when the setting asks for it, and starts the
	 * list request; the two requests run side by side and post to different handlers.
	 */
	@Override
	protected void setData() {

		getMovieClipById();

		if (mySetting.showUserActionInfo()) {

			// The flag is cleared before the dialog opens, so later runs of setData skip the hint
			// while the setting stays false.
			mySetting.setUserActionInfo(false);

			initInfoDialog();
		}
		
		// The other takes load independently of the clip, so a failed list request does not end
		// the activity.
		Thread initOtherMofunshowThread = new Thread(new InitOtherMofunshowThread());
	    initOtherMofunshowThread.start(); 

	}

	/**
	 * Replaces showList and fills one slot per take, up to four. Slots stay hidden when the list
	 * is shorter, and entries past the fourth are kept in showList but never shown. For example,
	 * with two takes, slots 1 and 2 appear, and btnPlayShow03 and btnPlayShow04 only toast.
	 */
	private void initOthersMidetiaShow(ArrayList<Show> tempshowList) {
		
		showList = tempshowList;
		
		if (showList.size() >= 1) {

			View view01 = findViewById(R.id.view01);
			LinearLayout ll01 = (LinearLayout) findViewById(R.id.linearLayout01);
			
			TextView tv01 = (TextView) findViewById(R.id.txtUserName01);
			final ImageView ivUserThumbnail01 = (ImageView) findViewById(R.id.ivUserThumbnail01);

			tv01.setText(showList.get(0).getUserName());

			view01.setVisibility(View.VISIBLE);
			ll01.setVisibility(View.VISIBLE);

			String photo = showList.get(0).getUserPhoto();

			// The server can return the default avatar as a relative path, which is made absolute
			// before loading.
			if (photo.equals("/images/avatar.jpg")) {
				photo = "http://www.lingoclips.example/images/avatar.jpg";
			}

			// A non-null return is set at once, and the callback sets whatever drawable it
			// receives, so the view is filled on either path.
			Drawable cachedImage = ImagesService.loadPlainDrawable(photo,
					new ImagesService.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ivUserThumbnail01.setImageDrawable(imageDrawable);
						}
					});

			if (cachedImage != null) {
				ivUserThumbnail01.setImageDrawable(cachedImage);
			}
		}

		if (showList.size() >= 2) {

			View view02 = findViewById(R.id.view02);
			LinearLayout ll02 = (LinearLayout) findViewById(R.id.linearLayout02);
	
			TextView tv02 = (TextView) findViewById(R.id.txtUserName02);
			final ImageView ivUserThumbnail02 = (ImageView) findViewById(R.id.ivUserThumbnail02);

			tv02.setText(showList.get(1).getUserName());

			view02.setVisibility(View.VISIBLE);
			ll02.setVisibility(View.VISIBLE);

			String photo = showList.get(1).getUserPhoto();

			if (photo.equals("/images/avatar.jpg")) {
				photo = "http://www.lingoclips.example/images/avatar.jpg";
			}

			Drawable cachedImage = ImagesService.loadPlainDrawable(photo,
					new ImagesService.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ivUserThumbnail02.setImageDrawable(imageDrawable);
						}
					});

			if (cachedImage != null) {
				ivUserThumbnail02.setImageDrawable(cachedImage);
			}
		}

		if (showList.size() >= 3) {

			View view03 = findViewById(R.id.view03);
			LinearLayout ll03 = (LinearLayout) findViewById(R.id.linearLayout03);

			TextView tv03 = (TextView) findViewById(R.id.txtUserName03);
			final ImageView ivUserThumbnail03 = (ImageView) findViewById(R.id.ivUserThumbnail03);

			tv03.setText(showList.get(2).getUserName());

			view03.setVisibility(View.VISIBLE);
			ll03.setVisibility(View.VISIBLE);

			String photo = showList.get(2).getUserPhoto();

			if (photo.equals("/images/avatar.jpg")) {
				photo = "http://www.lingoclips.example/images/avatar.jpg";
			}

			Drawable cachedImage = ImagesService.loadPlainDrawable(photo,
					new ImagesService.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ivUserThumbnail03.setImageDrawable(imageDrawable);
						}
					});

			if (cachedImage != null) {
				ivUserThumbnail03.setImageDrawable(cachedImage);
			}
		}

		if (showList.size() >= 4) {

			View view04 = findViewById(R.id.view04);
			LinearLayout ll04 = (LinearLayout) findViewById(R.id.linearLayout04);

			TextView tv04 = (TextView) findViewById(R.id.txtUserName04);
			final ImageView ivUserThumbnail04 = (ImageView) findViewById(R.id.ivUserThumbnail04);

			tv04.setText(showList.get(3).getUserName());

			view04.setVisibility(View.VISIBLE);
			ll04.setVisibility(View.VISIBLE);

			String photo = showList.get(3).getUserPhoto();

			if (photo.equals("/images/avatar.jpg")) {
				photo = "http://www.lingoclips.example/images/avatar.jpg";
			}

			Drawable cachedImage = ImagesService.loadPlainDrawable(photo,
					new ImagesService.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ivUserThumbnail04.setImageDrawable(imageDrawable);
						}
					});

			if (cachedImage != null) {
				ivUserThumbnail04.setImageDrawable(cachedImage);
			}
		}

	}

	/**
	 * setCancelable(false) blocks the back key, so tapping the image is the only way to close the
	 * hint. The window sits at the bottom with pixel offsets of 200 and 80 and is fully opaque.
	 */
	private void initInfoDialog() {

		dialog = new Dialog(this, R.style.dialog);
		final ImageView v = new ImageView(this);

		v.setBackgroundResource(R.drawable.clue);
		dialog.setCancelable(false);
		dialog.setContentView(v);

		window = dialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		wl.x = 200;
		wl.y = 80;
		wl.alpha = 1.0f; // 透明度
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);

		dialog.show();
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Called from the clip handler on the main thread, so the Handler made here runs on the main
	 * looper. On status 200 the Response error field carries the Profile; otherwise it carries
	 * error text, which is forwarded to mHandler as SYSTEM_ERROR and ends the activity.
	 */
	private void getUserProfile() {

		CharSequence strDialogBody = getString(R.string.process_dialog_body);

		final ProgressDialog dialog = ProgressDialog.show(MyShowActivity.this,"", strDialogBody, true);

		Handler progreshandler = new Handler() {
			public void handleMessage(Message msg) {

				// The spinner is dismissed for either result before the message is handled.
				if (dialog != null) {
					dialog.dismiss();
				}

				switch (msg.what) {

				case GET_USER_PROFILE_OVER:

					Profile profile = (Profile) msg.obj;
					txtUserName.setText(profile.getName());

					// An empty path shows the bundled allspark image, the default avatar path gets
					// the site prefix, and any other value is downloaded as it is by PosterThread.
					String userThumbnail = profile.getPhotoM();

					if (userThumbnail.equals("")) {

						ivUserThumbnail.setBackgroundResource(R.drawable.allspark);

					} else {

						if (userThumbnail
								.equals("/images/avatar.jpg")) {
							userThumbnail = "http://www.lingoclips.example"
									+ userThumbnail;
						}

						new Thread(new PosterThread(userThumbnail)).start();
					}

					break;

				case GET_USER_PROFILE_ERROR:

					mHandler.sendMessage(mHandler.obtainMessage(SYSTEM_ERROR, msg.obj));
					break;
				}

			}
		};

		Thread requestThread = new Thread() {

			@Override
			public void run() {
				Message message = Message.obtain();

				HttpClient httpClient = ((AppGlobal) getApplication())
						.getHttpClient();

				String auth = mySetting.getUserAuthString();

				Response rc = WebService.getUserProfile(httpClient,0,auth);
				message.obj = rc.getError();
				if(rc.getErrorCode()== 200){
		    		message.what = GET_USER_PROFILE_OVER; 
				}else{
					
					message.what = GET_USER_PROFILE_ERROR; 
				}
				
				progreshandler.sendMessage(message);

			}

		};
		requestThread.start();

	}

	/**
	 * Shows a spinner and fetches the clip on a worker thread. On status 200 the handler fills in
	 * the dialog text, keeps the names and video URL, starts the video and only then requests the
	 * profile; any other status goes to SYSTEM_ERROR.
	 */
	private void getMovieClipById() {

		CharSequence strDialogBody = getString(R.string.process_dialog_body);

		final ProgressDialog dialog = ProgressDialog.show(MyShowActivity.this,"", strDialogBody, true);
		
		Handler progreshandler = new Handler() {

			public void handleMessage(Message msg) {

				if (dialog != null) {
					dialog.dismiss();
				}

				switch (msg.what) {
				case INIT_SHOW_OVER:

					MovieClip mc = (MovieClip) msg.obj;

					String showContent = mc.getDialog_en();
					
					tvShowContent.setText(showContent);
					movieClipName = mc.getMovie_name();
					movieName = mc.getName();
					videoUrl = mc.getVideo320wMp4();

					mc.getThumbnail128x80wJpg();

					playVideo(videoUrl);
					getUserProfile();

					break;

				case INIT_SHOW_ERR:

					mHandler.sendMessage(mHandler.obtainMessage(SYSTEM_ERROR, msg.obj));
					
					break;
				}
			}
		};

		Thread requestThread = new Thread() {
			public void run() {
				Message message = Message.obtain();

				HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();

				Response rc = WebService.getMovieClipById(httpClient, movieClipId);

				message.obj = rc.getError();

				if (rc.getErrorCode() == 200) {
					message.what = INIT_SHOW_OVER;
				} else {

					message.what = INIT_SHOW_ERR;
				}

				progreshandler.sendMessage(message);
			}
		};

		requestThread.start();

	}

	/**
	 * Each call adds a new 300 by 160 MyVideoView to llplayer; it runs once for each successful
	 * clip load.
	 */
	private void playVideo(String strPath) {

		vv = new MyVideoView(this, strPath, "", 300, 160);

		vv.setGravity(Gravity.CENTER);
		llplayer.addView(vv);
	}

	/**
	 * Downloads the profile thumbnail off the main thread and posts it as UPDATE_PIC_UI, because
	 * views can only be changed on the main thread.
	 */
	private class PosterThread implements Runnable {

		private String url;

		public PosterThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			Drawable bitmap = Help.loadImageFromUrl(url);
			Message message = Message.obtain();
			message.what = UPDATE_PIC_UI;
			message.obj = bitmap;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Records the microphone into an MPEG-4 file with AMR-NB audio at one fixed path under
	 * external storage, creating the folder when it is missing, so each recording replaces the
	 * previous take. myRecAudioFile is assigned before the recorder is built, so it is set even
	 * when prepare fails.
	 */
	private void startRecord() {

		try {
			String sdPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String path = sdPath + File.separator + "midetia";
			File dirPath = new File(path);
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}

			myRecAudioFile = new File(path + File.separator + "midetiaAudio.mp4");
			 
			mMediaRecorder = new MediaRecorder();
			// MediaRecorder needs this order: source, then output format, then encoder and output
			// file, then prepare and start; any other order throws IllegalStateException.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setAudioEncodingBitRate(11);
			mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			isStopRecord = false;
		} catch (IOException e) {
			e.printStackTrace();
			// The recorder never started: it is released, and stopRecord finds nothing to stop.
			mMediaRecorder.release();
			mMediaRecorder = null;
			Toast.makeText(MyShowActivity.this, "录音失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopRecord() {
		// The guard relies on myRecAudioFile, which startRecord sets before the recorder is
		// created. onStop, or a failed start, may have released the recorder already.
		if (myRecAudioFile != null) {
			if (mMediaRecorder != null) {
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;
			}
			isStopRecord = true;
			// Reveals the own-take panel at 100 pixels high; requestLayout is needed because
			// changing the LayoutParams field alone does not lay the view out again.
			llUserAudio.setVisibility(View.VISIBLE);
			llUserAudio.getLayoutParams().height = 100;
			llUserAudio.requestLayout();
		}
	}
	
	/**
	 * Releases any player when the activity pauses, playing or not, and the catch covers a stop
	 * refused by a player in the wrong state. isAudioPlaying keeps its value, but with
	 * mMediaPlayer null the next tap starts a new clip.
	 */
	@Override
	protected void onPause() {
		
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;										
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		if ((btnSpeakInMidetiaShowMain!=null)) {
			btnSpeakInMidetiaShowMain.setBackgroundResource(R.drawable.btn_play);
		}
		
		super.onPause();
	}
	
	/**
	 * Stops a recording still running when the activity is hidden. isPlayOrRecord stays true, so
	 * the recording-related buttons stay locked until the next btnSpeak tap runs stopRecord.
	 */
	@Override
	protected void onStop() {

		if (mMediaRecorder != null && !isStopRecord) {
			try {
				mMediaRecorder.stop();
				mMediaRecorder.release();
				mMediaRecorder = null;				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		if (mMediaPlayer != null && mMediaPlayer.isPlaying() ) {
			try {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;										
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		if ((btnSpeakInMidetiaShowMain!=null)) {
			btnSpeakInMidetiaShowMain.setBackgroundResource(R.drawable.btn_play);
		}

		super.onStop();
	}

	/**
	 * Shows the given error, or a default network hint when it is null or empty, then finishes
	 * with result code 4 and the launching intent.
	 */
	private void exitSystem(String errorString) {

		if (errorString == null || errorString.equals("")) {
			errorString = "请检查网络设置";
		}

		Toast.makeText(getApplicationContext(), errorString,
				Toast.LENGTH_SHORT).show();

		this.setResult(4, getIntent());
		this.finish();
	}

	/**
	 * Posts the other takes as INIT_OTHER_MOFUNSHOW only on status 200; any other status, and any
	 * exception, leaves showList empty and the slots hidden.
	 */
	private class InitOtherMofunshowThread implements Runnable {

		public InitOtherMofunshowThread() {
		}

		@Override
		public void run() {
			try {

				HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();
			
				 Response rc = WebService.getMidetiaShowList(httpClient, movieClipId, -1, 5, 0);

				 if(rc.getErrorCode()== 200){

					 // 通知更新
					Message message = Message.obtain();
					
					message.what = INIT_OTHER_MOFUNSHOW;
					message.obj = rc.getError();
					mHandler.sendMessage(message);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The file upload runs on a worker thread. The URL it returns is then published there together
	 * with the short text the user entered.
	 */
	private void uploadFile(final String uploadFile, final String txtUserShow) {

		// The spinner stays up until the handler gets UPLOAD_END, which the worker posts only
		// after both the upload and the publish call have returned.
		final ProgressDialog dialog = new ProgressDialog(MyShowActivity.this);

		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("文件上传中...");
		dialog.show();

		Handler progreshandler = new Handler() {

			public void handleMessage(Message msg) {
				dialog.dismiss();
				switch (msg.what) {

				case UPLOAD_END:

					Response rc = (Response) msg.obj;


				    String rcString ;
					
				    // On 200 the Response error field holds the new take's id, which is logged
				    // here; otherwise it holds the error text that the alert shows.
				    if (rc.getErrorCode() == 200) {

				    	rcString ="发布成功";
				    	Log.d(tag, "mofunshow id:"+ rc.getError()) ;
				    } else {

						rcString = (String) rc.getError();
					}
					
					// The OK button's listener is empty because AlertDialog closes itself when a
					// button is tapped.
					new AlertDialog.Builder(MyShowActivity.this)
					.setTitle("提示")
					.setMessage(rcString)
					.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int which) {

							}
						})
			        .show();
					
					break;

				}

			}
		};

		Thread uploadThread = new Thread() {

			@Override
			public void run() {
				
				String auth = mySetting.getUserAuthString() ;
				
				String audioUrl = MidetiaUpload.upLoad(uploadFile,auth) ;

				// Published here too, off the main thread; the handler only shows the answer.
				HttpClient httpClient = ((AppGlobal) getApplication()).getHttpClient();

				Response rc = WebService.publish(httpClient, audioUrl,0,movieClipId, txtUserShow,auth);
				
				Message message = Message.obtain();

				message.what = UPLOAD_END;
				message.obj = rc;

				progreshandler.sendMessage(message);
			}

		};

		uploadThread.start();

	}
	
}
