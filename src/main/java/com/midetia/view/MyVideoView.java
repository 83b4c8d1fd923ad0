/*
 * Builds a video player view from a layout holding a VideoView, a play icon and a seek bar, for a
 * URI given in code or through the uri and pic attributes. When the URI is non-empty,
 * onFinishInflate inflates the layout, sets the source and makes touches toggle playback. It also
 * starts a background thread that posts position and buffer levels, scaled to 0–1000, to
 * progressHandler once a second for the seek bar. Releasing the bar seeks, the volume keys adjust
 * the music stream, and detaching from the window ends the progress thread.
 */
package com.midetia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.midetia.R;
import com.midetia.utils.Help;

public class MyVideoView extends LinearLayout {

	final protected static String tag = MyVideoView.class.getSimpleName();

	private String uri;
	private String pic;

	private int width;
	private int height;

	private LinearLayout ll;
	private ImageView iv;
	private VideoView vv;
	private SeekBar sb;

	private AudioManager ad;

	private static final int UPDATE_PIC_UI = 2;

	/**
	 * 设置SeekBar的监听器
	 */
	private SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener() {

		// For example, progress 250 on a 120,000 ms clip seeks to 30,000 ms. The long cast keeps
		// progress times duration from overflowing int on clips longer than about 35 minutes.
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The bar runs from 0 to 1000 over the whole duration.
			vv.seekTo((int) (seekBar.getProgress() * (long) vv.getDuration() / 1000));
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}
	};

	/**
	 * Cleared in onDetachedFromWindow. It is volatile so the progress thread sees the change and
	 * leaves its loop within about a second.
	 */
	volatile boolean seekBarRun = true;

	/**
	 * 设置进度条
	 */
	private Thread progressThread = new Thread(new Runnable() {
		public void run() {
			while (seekBarRun) {
				Message m = Message.obtain();
				// 得到系统的当前播放时间，并设置给SeekBar
				// The duration is not known (0 or -1) until the media is prepared.
				long pos = vv.getDuration() > 0 ? vv.getCurrentPosition() * 1000L / vv.getDuration() : 0;
				// For example, 45,000 ms into a 180,000 ms clip gives 250, and a buffer of 60%
				// gives a secondary progress of 600, matching the bar's 0–1000 range.
				m.arg1 = (int) pos;
				m.arg2 = vv.getBufferPercentage() * 10;
				// The seek bar is changed only in progressHandler, which was created on the thread
				// that built this view.
				progressHandler.sendMessage(m);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	});

	private class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			sb.setProgress(msg.arg1);
			sb.setSecondaryProgress(msg.arg2);
			super.handleMessage(msg);
		}
	}

	private Handler progressHandler = new ProgressHandler();

	/**
	 * 设置图片的动态加载，避免阻塞UI线程
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PIC_UI:
				// The drawable loaded by PosterThread becomes the video view's background until
				// the first touch clears it.
				vv.setBackgroundDrawable((Drawable) msg.obj);
				break;

			default:
				break;
			}
		}
	};

	public MyVideoView(Context context) {
		// Empty uri and pic mean that onFinishInflate builds nothing.
		this(context, "", "");
	}

	public MyVideoView(Context context, String uri, String pic) {
		this(context, uri, pic, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	public MyVideoView(Context context, String uri, String pic, int width,
			int height) {
		// pic is set only after the delegated constructor has already run onFinishInflate.
		this(context, uri, width, height);
		this.pic = pic;
	}

	public MyVideoView(Context context, String uri, int width, int height) {
		super(context);
		this.uri = uri;
		this.pic = pic;
		this.width = width;
		this.height = height;
		init();
		// Views created in code are not inflated from XML, so the framework never calls
		// onFinishInflate for them; it is called here to build the player.
		onFinishInflate();
	}

	/**
	 * Used when the view is inflated from XML: uri and pic are read from the attributes and
	 * trimmed, and the framework calls onFinishInflate afterwards.
	 */
	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.MyVideoView);
		// An attribute the layout leaves out reads as null.
		uri = ta.getString(R.styleable.MyVideoView_uri) == null ? null : ta.getString(R.styleable.MyVideoView_uri).trim();
		pic = ta.getString(R.styleable.MyVideoView_pic) == null ? null : ta.getString(R.styleable.MyVideoView_pic).trim();
		ta.recycle();
		init();
	}

	private void init() {
		ad = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// A flags value of 0 changes the volume by one step without showing the system volume
			// UI. The key is still passed on to super.
			ad.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			ad.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		Log.d(tag, "onFinishInflate");
		// Without a URI nothing is inflated, so vv, iv and sb stay null and the progress thread
		// never starts.
		if (uri == null || uri.equals("")) {
			Log.e(tag, "uri is null");
		} else {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ll = (LinearLayout) inflater.inflate(R.layout.my_video_view, null);

			vv = (VideoView) ll.findViewById(R.id.myVideoView);
			// Stays disabled until onPrepared enables it.
			vv.setEnabled(false);

			iv = (ImageView) ll.findViewById(R.id.myBtPlay);
			sb = (SeekBar) ll.findViewById(R.id.myVideoViewSeekBar);

			Log.d(tag, "video uri = " + uri);
			vv.setVideoURI(Uri.parse(uri));

			vv.setOnTouchListener(new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					VideoView vv = (VideoView) v;
					// Clears the poster so the video frames show. A touch while playing pauses and
					// shows the play icon; otherwise it hides the icon and starts playback.
					// Returning false leaves the event unconsumed.
					vv.setBackgroundDrawable(null);
					if (vv.isPlaying()) {
						iv.setVisibility(VISIBLE);
						vv.pause();
					} else {
						iv.setVisibility(GONE);
						vv.start();
					}

					return false;
				}
			});

			vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					Log.d(tag, "duration = " + mp.getDuration());
					// A maximum of 1000 matches the scale used by the progress thread and the seek
					// listener.
					sb.setMax(1000);
					vv.setEnabled(true);
				}
			});

			vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					iv.setVisibility(VISIBLE);
				}
			});

			vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(tag, "what = " + what + "|extra = " + extra);
					sb.setVisibility(GONE);
					// Returning false leaves the error unhandled, so VideoView's own error
					// handling also runs.
					return false;
				}
			});

			sb.setProgress(0);
			sb.setOnSeekBarChangeListener(sbListener);
			// This block must run at most once per instance, because starting the same Thread
			// object a second time throws IllegalThreadStateException.
			progressThread.start();
			this.addView(ll);
		}
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	protected void onDetachedFromWindow() {
		seekBarRun = false;
		super.onDetachedFromWindow();
	}

	private class PosterThread implements Runnable {

		private String url;

		public PosterThread(String url) {
			this.url = url;
		}

		/**
		 * Loads the drawable off the UI thread and hands it to mHandler, which sets it as the
		 * video view's background.
		 */
		public void run() {
			Drawable bitmap = Help.getDrawable(url);
			Message message = Message.obtain();
			message.what = UPDATE_PIC_UI;
			message.obj = bitmap;
			mHandler.sendMessage(message);
		}
	}

	public int px2dip(float pxValue) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// At density 1.5, 100 px gives 66.67 + 0.5, truncated to 67 dip. Adding 0.5 before the
		// cast rounds positive values to the nearest integer.
		return (int) (pxValue / scale + 0.5f);
	}

	public int dip2px(float dipValue) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// At density 2.0, 50 dip gives 100 px.
		return (int) (dipValue * scale + 0.5f);
	}
}
