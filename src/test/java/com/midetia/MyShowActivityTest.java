/*
 * Exercises the clip screen: the clip's own video and text, the current user's recording and
 * upload, and the shows others published for the clip, each playable. Tests publish shows and log
 * in through Host, then open the screen with clip(), which passes the clip id as showId. The class
 * comment gives each test its own clip, so shows posted by one test do not appear in another.
 * Playback is driven to its end by advancing the main looper's clock in playsToTheEnd. Published
 * results are read back from the server through WebService.
 */
package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.midetia.entity.Show;
import com.midetia.server.WebService;
import com.midetia.view.MyVideoView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Clip 4 holds others' shows, clip 5 gets this test's recording, clip 6 has no shows, clip 7 one show. */
@RunWith(RobolectricTestRunner.class)
public class MyShowActivityTest {

	private static MyShowActivity clip(int clipId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShowActivity.class).putExtra("showId", clipId);
		return Robolectric.buildActivity(MyShowActivity.class, intent).setup().get();
	}

	/** Lets the media player's clock run until the button is back to its play art. */
	private static void playsToTheEnd(View button) throws Exception {
		// Each poll advances the main looper by 200 ms so scheduled player callbacks run, then
		// checks whether the art has become btn_play.
		Host.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return Host.art(button) == R.drawable.btn_play;
		});
	}

	@Test
	public void showsTheClipMeAndOthersShowsEachPlayable() throws Exception {
		// Five shows by other1 to other5, published in that order, fill clip 4's list.
		for (int i = 1; i <= 5; i++) {
			Host.publishedShow("other" + i, 4, "reading " + i);
		}
		Host.loggedInUser("listener");
		AppGlobal app = Host.app();
		// Turning the user-action hint on makes the screen show it, and opening the screen turns
		// the setting off again.
		app.getMySetting().setUserActionInfo(true);
		MyShowActivity show = clip(4);
		// Filtering on the exact class Dialog skips any shown dialog of a subclass, leaving the
		// hint.
		Dialog hint = ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == Dialog.class).findFirst().get();
		assertTrue(hint.isShowing());
		assertFalse(app.getMySetting().showUserActionInfo());
		// The hint's content is a single view with the clue art, and clicking it dismisses the
		// dialog.
		View clue = ((ViewGroup) hint.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.clue, Host.art(clue));
		clue.performClick();
		assertFalse(hint.isShowing());

		Host.waitFor(() -> Host.text(show.getWindow().getDecorView(), R.id.txtUserName).equals("listener"));
		assertEquals("Nobody has ever flown a paper plane that far. Are you sure you measured it right?",
				Host.text(show.getWindow().getDecorView(), R.id.showContent));
		// The player area's first child must be MyVideoView, and it plays the clip's video from
		// the API server's media path.
		assertTrue(((LinearLayout) show.findViewById(R.id.llplayer)).getChildAt(0) instanceof MyVideoView);
		VideoView video = (VideoView) show.findViewById(R.id.myVideoView);
		assertEquals("http://www.api-server.example/media/video/4.mp4", shadowOf(video).getVideoURIString());
		// the video is ready and lasts 32 s; the bar dragged to its middle seeks to 16 s
		shadowOf(video).setDuration(32000);
		// A MediaPlayer with the video's URI is handed to the prepared listener, as if playback
		// were ready.
		MediaPlayer prepared = new MediaPlayer();
		prepared.setDataSource(shadowOf(video).getVideoURIString());
		shadowOf(video).getOnPreparedListener().onPrepared(prepared);
		SeekBar seek = (SeekBar) show.findViewById(R.id.myVideoViewSeekBar);
		// If 500 is the middle, the bar has 1000 steps: 500 / 1000 × 32000 ms = 16000 ms, the
		// position asserted below. The test calls the stop-tracking callback itself, as lifting a
		// finger off the bar would.
		seek.setProgress(500);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(16000, video.getCurrentPosition());
		Host.waitFor(() -> show.findViewById(R.id.ivUserThumbnail).getBackground());

		// The fourth slot becomes visible once others' shows arrive. With other1 to other5 posted
		// in order, slot 01 shows other5 and slot 04 shows other2, so the newest come first.
		Host.waitFor(() -> show.findViewById(R.id.linearLayout04).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, show.findViewById(R.id.view01).getVisibility());
		assertEquals("other5", Host.text(show.getWindow().getDecorView(), R.id.txtUserName01));
		assertEquals("other2", Host.text(show.getWindow().getDecorView(), R.id.txtUserName04));
		Host.waitFor(() -> ((ImageView) show.findViewById(R.id.ivUserThumbnail04)).getDrawable());

		View play = show.findViewById(R.id.btnPlayShow02);
		// Playing a show switches its button to the on-air art until playback ends.
		play.performClick();
		assertEquals(R.drawable.btn_onair_03, Host.art(play));
		playsToTheEnd(play);

		// More shows opens the list screen for clip 4 with userIdFlag and showDock both -1, the
		// extras that list one clip's shows with the dock hidden.
		show.findViewById(R.id.btnMoreMidetiaShow).performClick();
		Intent more = Host.next(show, MyShowListActivity.class);
		assertEquals(4, more.getIntExtra("movieClipId", 0));
		assertEquals(-1, more.getIntExtra("userIdFlag", 0));
		assertEquals(-1, more.getIntExtra("showDock", 0));
	}

	@Test
	public void recordPlayUploadAndPublish() throws Exception {
		Host.loggedInUser("recorder");
		AppGlobal app = Host.app();
		MyShowActivity show = clip(5);
		Host.waitFor(() -> Host.text(show.getWindow().getDecorView(), R.id.txtUserName).equals("recorder"));
		View record = show.findViewById(R.id.btnAudioRecord);
		// The first tap starts recording and shows icon_s. The second tap stops it, shows icon_l
		// and reveals the user's audio row.
		record.performClick();
		assertEquals(R.drawable.icon_s, Host.art(record));
		// the host's part: the phone's recorder writes the file while it records
		File recording = new File(Environment.getExternalStorageDirectory(), "midetia/midetiaAudio.mp4");
		// Writing the file between the taps gives the recording content that the upload later
		// sends.
		Files.write(recording.toPath(), "my voice".getBytes(StandardCharsets.UTF_8));
		record.performClick();
		assertEquals(R.drawable.icon_l, Host.art(record));
		assertEquals(View.VISIBLE, show.findViewById(R.id.llUserAudio).getVisibility());

		View play = show.findViewById(R.id.btnPlayAudio);
		play.performClick();
		assertEquals(R.drawable.btn_onair_03, Host.art(play));
		playsToTheEnd(play);

		// Upload opens a dialog for the show's text, and submitting it must end in the success
		// alert.
		show.findViewById(R.id.btnUpload).performClick();
		Dialog publish = ShadowDialog.getLatestDialog();
		((EditText) publish.findViewById(R.id.txtUserShow)).setText("my first reading");
		// The list returned here must still be empty after the upload, as checked below the alert.
		List<String> onMainThread = Host.requestsOnMainThread();
		assertEquals("发布成功", Host.alertAfter(() -> publish.findViewById(R.id.btnSubmit).performClick()));
		assertEquals("[]", onMainThread.toString());

		@SuppressWarnings("unchecked")
		Show mine = ((ArrayList<Show>) WebService.getMidetiaShowList(app.getHttpClient(), 5, -1, 5, 0).getError()).get(0);
		assertEquals("recorder", mine.getUserName());
		assertEquals("my first reading", mine.getContent());
		assertEquals("Excuse me, is this the train to the coast, or am I on the wrong platform again?", mine.getTextPreview());
		assertNotNull(mine.getTime());
		// Reading the published audio URL must return the same bytes that were written as the
		// recording.
		try (java.io.InputStream audio = new URL(mine.getAttachmentMofunshowAudio()).openStream()) {
			assertEquals("my voice", new String(audio.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void leavingWhileRecordingAndASecondTapWhilePreparing() throws Exception {
		// One published show makes the first slot visible, which the test waits for before
		// recording.
		Host.publishedShow("other6", 7, "reading 6");
		Host.loggedInUser("restless");
		ActivityController<MyShowActivity> screen = Robolectric.buildActivity(MyShowActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyShowActivity.class).putExtra("showId", 7)).setup();
		MyShowActivity show = screen.get();
		Host.waitFor(() -> show.findViewById(R.id.linearLayout01).getVisibility() == View.VISIBLE);
		View record = show.findViewById(R.id.btnAudioRecord);
		record.performClick();
		// The screen is left and re-entered mid-recording. The second tap must still stop
		// recording and show the user's audio row.
		screen.pause().stop().restart().start().resume();
		record.performClick();
		assertEquals(R.drawable.icon_l, Host.art(record));
		assertEquals(View.VISIBLE, show.findViewById(R.id.llUserAudio).getVisibility());

		View play = show.findViewById(R.id.btnPlayShow01);
		// Two taps on the first show while its player prepares must leave the returned list empty
		// and the button at its idle art.
		assertEquals("[]", Host.tapTwiceWhilePreparing(play).toString());
		assertEquals(R.drawable.btn_play, Host.art(play));
	}

	@Test
	public void refusalsWithoutRecordingStorageOrShows() throws Exception {
		Host.loggedInUser("idle");
		// Clip 6 has no shows, so playing a show, playing the user's audio and uploading are all
		// refused.
		MyShowActivity show = clip(6);
		Host.waitFor(() -> Host.text(show.getWindow().getDecorView(), R.id.txtUserName).equals("idle"));
		show.findViewById(R.id.btnPlayShow01).performClick();
		assertEquals("暂时没有音频", ShadowToast.getTextOfLatestToast());
		show.findViewById(R.id.btnPlayAudio).performClick();
		assertEquals("您还没有录入音频", ShadowToast.getTextOfLatestToast());
		// The upload refusal has the same text as the toast before it, so clearing the toast
		// record makes the next assertion see only the upload's toast.
		ShadowToast.reset();
		show.findViewById(R.id.btnUpload).performClick();
		assertEquals("您还没有录入音频", ShadowToast.getTextOfLatestToast());
		// With external storage marked removed, recording is refused before it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		show.findViewById(R.id.btnAudioRecord).performClick();
		assertEquals("请插入SD Card", ShadowToast.getTextOfLatestToast());

		// An id the server does not know makes the screen finish with result code 4 and the
		// invalid-id toast.
		MyShowActivity unknown = clip(999);
		Host.waitFor(() -> unknown.isFinishing());
		assertEquals(4, shadowOf(unknown).getResultCode());
		assertEquals("非法的参数ID", ShadowToast.getTextOfLatestToast());
	}
}
