/*
 * Plays a video clip in a VideoView, either straight from a local path or by downloading a network
 * URL into a temporary file on external storage and playing that file while it grows. playnew
 * starts a PlayThread. For network URLs that thread streams the body into the file and posts
 * progress messages to myHandler, which points the VideoView at the file once more than 2% has
 * arrived and again once the whole length is stored. The listeners and the PROGRESS_CHANGED loop
 * share curPosition, pause, downper and loadper so that playback resumes at the last position
 * after each reload. Both handlers are field initializers, so they run their messages on the
 * thread that constructs this object.
 */
package com.midetia.view;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class MediaPlayerView {

	private static final String TAG = MediaPlayerView.class.getSimpleName();

	private final String TEMP_DOWNLOAD_FILE_NAME = "midetiaTempMediaData";
	private final String FILE_POSTFIX = ".mp4";
	private static final int REC_BUFF = 1024;
	private final int PER_READ = 1024;
	private final int UNKNOWN_LENGTH = -1;
	private final int NO_SD_CARD = 10;

	private File DLTempFile;// 下载后的临时媒体文件
	private int movieClipId;

	private int curPosition;// 视频暂停时的当前播放位置

	private String current;
	private boolean pause;
	private boolean stop;
	private int totalKbRead = 0;

	private int mediaLength = 1;// 媒体文件总长度，初始为1以避免分母为0
	private boolean downloadOver = false;// 是否已下载完毕

	private boolean wasPlayed = false;// 该媒体是否曾被播放过

	/**
	 * downper is the percentage of the reported length stored so far; loadper is the value downper
	 * had when a source was last prepared.
	 */
	private double downper = 0;// 下载好的文件比例
	private double loadper = 0;

	private VideoView mVideoView;
	private ProgressBar progressBar;
	private ImageButton btnPlayVideo;
	private Handler handler = new Handler();
	/** The thread of the latest playnew; an older one stops downloading. */
	private volatile Thread downloader;
	private Handler mHandler = null;

	/**
	 * Registers the three player listeners, makes sure the midetia folder exists on external
	 * storage, and names the temp file after the current day and the clip id, so the same clip on
	 * the same day reuses one file.
	 */
	public MediaPlayerView(VideoView vv, ImageButton btn, ProgressBar pb,
			int movieClipId) {

		this.mVideoView = vv;
		this.progressBar = pb;

		mVideoView.setOnPreparedListener(prepareListener);
		mVideoView.setOnCompletionListener(completionListener);
		mVideoView.setOnErrorListener(errorListener);

		this.movieClipId = movieClipId;
		this.btnPlayVideo = btn;
		String sdPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String path = sdPath + File.separator + "midetia";
		File dirPath = new File(path);
		if (!dirPath.exists())
			dirPath.mkdirs();

		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR); // 获取当前年份
		int mMonth = c.get(Calendar.MONTH) + 1;// 获取当前月份
		int mDay = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		// For clip 42 this gives midetiaTempMediaData_<year>_<month>_<day>_42.mp4. The month gets
		// 1 added because Calendar.MONTH counts from 0.
		String tempFilePath = path + File.separator + TEMP_DOWNLOAD_FILE_NAME
				+ "_" + mYear + "_" + mMonth + "_" + mDay + "_"
				+ String.valueOf(movieClipId) + FILE_POSTFIX;
		DLTempFile = new File(tempFilePath);

		mVideoView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "click......................");

			}
		});

		pauseFlag = false;
	}

	private boolean pauseFlag;

	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}

	public void pause() {
	}

	/**
	 * Hides the play button and shows the spinner. Resets the per-clip flags so that the next
	 * VIDEO_READY sets the source again, then starts a new PlayThread. Replacing downloader makes
	 * any earlier thread stop writing.
	 */
	public void playnew(String movie_url) {

		btnPlayVideo.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		downloadOver = false;
		wasPlayed = false;
		totalKbRead = 0;
		try {
			Log.v(TAG, "playing: " + movie_url);
			current = movie_url;
			downloader = new PlayThread(current);
			downloader.start();
		} catch (Exception ev) {
		}
	}

	private class PlayThread extends Thread {
		private String url;

		PlayThread(String url) {
			this.url = url;
		}

		public void run() {
			// Anything that is not an http or https URL is treated as a local path and played
			// directly, with no download.
			if (!URLUtil.isNetworkUrl(url)) {
				// The view is only touched on the thread that made this player.
				handler.post(new Runnable() {
					public void run() {
						try {
							mVideoView.setVideoPath(url);
							mVideoView.start();
						} catch (IllegalArgumentException e) {
							Log.e(TAG, e.toString());
						} catch (IllegalStateException e) {
							Log.e(TAG, e.toString());
						}
					}
				});
			} else {
				playFromNet(url, 0, -1);
			}
		}
	}

	public void setHandler(Handler h) {
		this.mHandler = h;
	}

	/**
	 * Runs on the PlayThread, not the UI thread; every view change it causes goes through
	 * myHandler.
	 */
	private void playFromNet(String url, int start, int end) {

		URL mUrl;

		InputStream is = null;
		HttpURLConnection mHttpURLConnection;
		FileOutputStream out = null;
		/*
		 * 以stream的形式读取Media裸数据并写入本地临时文件，出现异常则记录并结束。
		 */
		try {
			mUrl = new URL(url);// 获取URL

			/* 连接到服务器 */
			mHttpURLConnection = (HttpURLConnection) mUrl
					.openConnection();

			/*
			 * 判断是否有SDCard,没有的话就直接返回
			 */
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// Opened anew, so a second play of this clip on the same day downloads into an empty
				// file instead of after the data already stored.
				out = new FileOutputStream(DLTempFile, false);
			} else {
				return;
			}

			/* 得到当前 已在本地存储的数据量--注意以File.length()方式获取的只是已写入文件的数量 */
			FileInputStream stored = new FileInputStream(DLTempFile);
			totalKbRead = stored.available();
			stored.close();
			mHttpURLConnection.setRequestProperty("User-Agent",
					"NetFox");
			/* 建立联接，得到源资源的总大小 */
			is = mHttpURLConnection.getInputStream();// 注：在这里(connect()后)才取得请求头属性
			// getContentLength returns -1 when the server sends no length. downper then stays
			// negative, so VIDEO_READY is never sent and playback starts only through
			// VIDEO_BUFFERFULL at the end.
			mediaLength = mHttpURLConnection.getContentLength();// 获得从远端获取的 源媒体文件的大小

			/* 开始下载与录制 */
			if (is != null) {
				byte buf[] = new byte[REC_BUFF];
				// 读入buffer的总byte数
				int readLength = 0;// 实时取得的长度
				int oldlength = 0;
				// The loop ends when the stream reports end (-1), when stop is set, or when a newer playnew
				// has taken over.
				while ((readLength != -1) && (!stop) && downloader == Thread.currentThread()) {
					// 注：对于能知道完整大小尺寸的内容，如果is.read未能接收到，则返回-1
					readLength = is.read(buf);
					// A read may return fewer than 1024 bytes; only the returned count is written
					// and added to the total.
					if (readLength > 0 && downloader == Thread.currentThread()) {
						try {
							out.write(buf, 0, readLength);
							// 写入本地文件，默认都成功，故在此认为只要发生一次循环即下载(或完成)了读取的字节数
							totalKbRead += readLength;

						} catch (Exception e) {
							Log.e(TAG, e.toString());
						}
					}

					// 向主线程发消息
					downper = (totalKbRead * 100.0) / mediaLength;
					if (downper > 2.00
							&& (totalKbRead - oldlength > REC_BUFF)) {
						oldlength = totalKbRead;
						myHandler.sendEmptyMessage(VIDEO_READY);
					} else {
						myHandler.sendEmptyMessage(DOWN_REFRESH);
					}
					try {
						// Each pass reads at most one 1024-byte buffer and then sleeps 50 ms, so
						// the download proceeds at no more than about 20 KB per second.
						Thread.sleep(50);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} // end of while

				// The switch to the finished file happens only when the stored byte count equals
				// the reported length exactly, or when the stream of unknown length has ended.
				if (totalKbRead == mediaLength || (mediaLength == UNKNOWN_LENGTH && readLength == -1)) {
					downloadOver = true;
					myHandler.sendEmptyMessageDelayed(VIDEO_BUFFERFULL,
							1000);
				}

			}
		} catch (MalformedURLException e) {// 对应此处 URL url=
											// newURL(url)
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			/* 此类异常，说明Network的联接出现了问题，进而导致流读取遇到问题 */
			Log.e(TAG, e.toString());
		} finally {
			// Runs on every exit, including the early return when no external storage is mounted,
			// and closes whichever streams were opened.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static final int PROGRESS_CHANGED = 0;// 进度条
	private static final int HIDE_CONTROLER = 1;// 隐藏控件
	private static final int CHANGE_FULLSCREEN = 2;
	private static final int VIDEO_READY = 3;
	private static final int VIDEO_BUFFERFULL = 4;
	private static final int DOWN_REFRESH = 5;

	/**
	 * Each time a source is prepared, this records the download percentage, starts the
	 * PROGRESS_CHANGED polling, seeks to curPosition (0 at first and after a completed clip),
	 * hides the spinner and starts playback.
	 */
	private MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener() {

		public void onPrepared(MediaPlayer mp) {
			loadper = downper;
			myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			mVideoView.seekTo(curPosition);
			progressBar.setVisibility(View.INVISIBLE);
			mp.start();
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			// Resetting the position makes the next prepare start from the beginning; the play
			// button reappears for a replay.
			curPosition = 0;
			mVideoView.stopPlayback();
			btnPlayVideo.setVisibility(View.VISIBLE);
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		// Setting pause lets the PROGRESS_CHANGED loop reopen the temp file once 16 more percent
		// has downloaded. Returning true marks the error as handled, so the completion listener is
		// not called.
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mVideoView.stopPlayback();
			pause = true;
			return true;
		}
	};
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/* 持续轮询播放状态，消息处理后立即再次发送 */
			case PROGRESS_CHANGED:
				/* 判断当前播放状态及下载进度 */
				if (mVideoView.isPlaying() && !pause) {

					// While playing and not paused, the latest non-zero position is kept so that a
					// reload can resume there.
					pause = false;
					if (mVideoView.getCurrentPosition() != 0) {
						// 记录当前播放位置
						curPosition = mVideoView.getCurrentPosition();
					}
				} else if ((downper > (loadper + 16) && !mVideoView
						.isPlaying() && pause)) {
					// This branch is taken after an error has stopped playback. For example, if
					// the source was prepared at 10%, the file is reopened once downper passes
					// 26%, and onPrepared then seeks back to curPosition.
					pause = false;
					mVideoView.setVideoPath(DLTempFile.getAbsolutePath());
				}
				// The message re-sends itself at once, so polling goes on for as long as this
				// handler's looper runs.
				sendEmptyMessage(PROGRESS_CHANGED);
				break;

			case VIDEO_READY:
				// Only the first VIDEO_READY of each playnew sets the source; later ones are ignored.
				if (!wasPlayed) {
					wasPlayed = true;
					mVideoView.setVideoPath(DLTempFile.getAbsolutePath());
				}
				break;
			case VIDEO_BUFFERFULL:
				/* 媒体文件下载完后，更新媒体源为本地媒体源 */
				pause = true;
				// Stopping and reopening the same path makes the player read the complete file.
				// onPrepared then resumes at curPosition, and pause ends up false.
				mVideoView.stopPlayback();
				mVideoView.setVideoPath(DLTempFile.getAbsolutePath());
				pause = false;
				break;

			}
			super.handleMessage(msg);
		}
	};
}
