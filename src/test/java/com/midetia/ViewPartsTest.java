package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.fun.CallBack.CallBack;
import com.midetia.view.InfoDialog;
import com.midetia.view.MediaPlayerView;
import com.midetia.view.MyVideoView;
import com.midetia.view.ScoreDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The parts that nothing in the app opens, called as a caller would; the show is on clip 11. */
@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {

	private static Activity screen() {
		return Robolectric.buildActivity(MidetiaProfileShowActivity.class).setup().get();
	}

	@Test
	public void scoreDialogRatesByRadioButton() throws Exception {
		int show = Host.publishedShow("rated", 11, "rate me");
		Host.loggedInUser("rater");
		AppGlobal app = Host.app();
		final List<Object> results = new ArrayList<Object>();
		CallBack callBack = new CallBack() {
			public void execute(String str) {
				results.add(str);
			}

			public void execute(int num) {
				results.add(num);
			}
		};
		Activity activity = screen();
		new ScoreDialog(activity, app.getHttpClient(), app.getMySetting().getUserAuthString(), callBack).setDisplay(show);
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> onMainThread = Host.requestsOnMainThread();
		dialog.findViewById(R.id.radio3).performClick();
		assertFalse(dialog.isShowing());
		Host.waitFor(() -> results.size() == 1);
		new ScoreDialog(activity, app.getHttpClient(), app.getMySetting().getUserAuthString(), callBack).setDisplay(show);
		ShadowDialog.getLatestDialog().findViewById(R.id.radio0).performClick();
		Host.waitFor(() -> results.size() == 2);
		assertEquals("[]", onMainThread.toString());
		assertEquals(4, results.get(0));
		assertEquals("不要重复操作啦", results.get(1));
	}

	@Test
	public void infoDialogShowsItsImageAndATapClosesIt() {
		Host.app();
		new InfoDialog(screen()).setDisplay();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) dialog.findViewById(R.id.ivInfo);
		assertEquals(R.drawable.info, shadowOf(image.getDrawable()).getCreatedFromResId());
		image.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void mediaPlayerViewDownloadsTheVideoItPlays() throws Exception {
		Host.app();
		Activity activity = screen();
		// each source the video is given, or where it was given from another thread
		List<String> sources = new CopyOnWriteArrayList<>();
		VideoView video = new VideoView(activity) {
			public void setVideoPath(String path) {
				sources.add(Looper.myLooper() == Looper.getMainLooper() ? path : "off the main thread");
				super.setVideoPath(path);
			}
		};
		MediaPlayerView player = new MediaPlayerView(video, new ImageButton(activity), new ProgressBar(activity), 3);
		String url = "http://www.api-server.example/media/video/3.mp4";
		long size = Files.size(new File("stubs/media/clip.mp4").toPath());
		player.playnew(url);
		String path = Host.waitFor(() -> shadowOf(video).getVideoPath());
		File downloaded = new File(path);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "midetia"), downloaded.getParentFile());
		assertTrue(downloaded.getName().matches("midetiaTempMediaData_\\d+_\\d+_\\d+_3\\.mp4"));
		// set while it downloads, and again once the whole file is stored
		Host.waitFor(() -> settled(sources, 2));
		assertEquals(size, downloaded.length());

		// the same clip again the same day, and again while that downloads: only the last is kept
		sources.clear();
		player.playnew(url);
		Host.waitFor(() -> sources.size() == 1);
		player.playnew(url);
		Host.waitFor(() -> settled(sources, 3));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, sources.size());
		assertEquals(size, downloaded.length());

		sources.clear();
		player.playnew(path);
		Host.waitFor(() -> !sources.isEmpty());
		assertEquals("[" + path + "]", sources.toString());
	}

	private static boolean settled(List<String> sources, int count) throws Exception {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return sources.size() == count;
	}

	@Test
	public void myVideoViewFromALayoutWithoutItsAttributes() {
		assertNull(new MyVideoView(screen(), Robolectric.buildAttributeSet().build()).getUri());
	}
}
