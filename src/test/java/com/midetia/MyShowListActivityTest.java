/*
 * Tests the show list in its modes: one clip's shows with the dock hidden, and the top and
 * my-shows lists with the dock shown, five rows to a page. It also covers what each row's buttons
 * do. list() builds the screen from the userIdFlag, movieClipId and showDock extras. rows() waits
 * until the adapter holds a given count and at least one row is laid out. Audio playback goes
 * through the static Help.mMediaPlayer. The row test reads it to see whether a show plays and
 * expects null once playback stops or the screen pauses.
 */
package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.midetia.entity.Show;
import com.midetia.server.WebService;
import com.midetia.utils.Help;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Clip 8 holds the shows of the list test, clip 9 those of the row test. */
@RunWith(RobolectricTestRunner.class)
public class MyShowListActivityTest {

	private static ActivityController<MyShowListActivity> list(int userIdFlag, int clipId, int showDock) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShowListActivity.class)
				.putExtra("userIdFlag", userIdFlag).putExtra("movieClipId", clipId).putExtra("showDock", showDock);
		return Robolectric.buildActivity(MyShowListActivity.class, intent).setup();
	}

	/**
	 * Waiting for a laid-out child, not only the count, lets callers read getChildAt(0) at once.
	 */
	private static ListView rows(MyShowListActivity activity, int count) throws Exception {
		ListView rows = activity.getListView();
		Host.waitFor(() -> rows.getAdapter().getCount() == count && rows.getChildCount() > 0);
		return rows;
	}

	@Test
	public void clipShowsMyShowsAndTopShowsFiveAPage() throws Exception {
		// Six shows on clip 8 are one more than a page of five, so a second page exists.
		for (int i = 1; i <= 5; i++) {
			Host.publishedShow("poster" + i, 8, "reading " + i);
		}
		// The sixth show's text holds links, and the row must show only their text.
		Host.publishedShow("poster6", 8, "<a href='/index.php?user=6' class='c_blue1'>poster6</a> reads to <a href='/index.php?user=5' class='c_blue1'>poster5</a>");
		// userIdFlag -1 with clip 8 and showDock -1 lists that clip's shows with the dock hidden.
		MyShowListActivity clip = list(-1, 8, -1).get();
		assertEquals(View.GONE, clip.findViewById(R.id.llDock).getVisibility());
		// The first page holds five rows, newest first: poster6 heads it with a time beginning 20,
		// score 0 and no comments.
		ListView rows = rows(clip, 5);
		View row = rows.getChildAt(0);
		assertEquals("poster6", Host.text(row, R.id.txtUserName));
		assertEquals("poster6 reads to poster5", Host.text(row, R.id.txtContent));
		assertEquals("Is something burning? Oh no, not the toast again!", Host.text(row, R.id.txtPreview));
		assertTrue(Host.text(row, R.id.txtTime).startsWith("20"));
		assertEquals("0", Host.text(row, R.id.txtRatingValue));
		assertEquals("评论(0)", Host.text(row, R.id.btnShowCommentList));
		Host.waitFor(() -> ((ImageView) rows.getChildAt(0).findViewById(R.id.imgUserPhoto)).getDrawable());

		// Selecting the fifth and last row asks for the next page, which adds poster1, the oldest,
		// as item 5. Reaching that new last row asks again, and the empty page raises the no-more
		// toast.
		rows.setSelection(4);
		Host.waitFor(() -> rows.getAdapter().getCount() == 6);
		assertEquals("poster1", ((Show) rows.getAdapter().getItem(5)).getUserName());
		rows.setSelection(5);
		Host.waitFor(() -> "暂时没有录制更多的音频".equals(ShadowToast.getTextOfLatestToast()));

		// userIdFlag 0 with showDock 0 gives the top list with the dock shown.
		MyShowListActivity top = list(0, 0, 0).get();
		assertEquals(View.VISIBLE, top.findViewById(R.id.llDock).getVisibility());
		rows(top, 5);
		// Clearing toasts keeps the earlier no-more toast from satisfying the wait below.
		ShadowToast.reset();
		top.findViewById(R.id.btnMyShow).performClick();
		assertEquals("poster6", ((Show) rows(top, 1).getAdapter().getItem(0)).getUserName());
		// the one row is the last: the next page is asked for, and it is empty
		Host.waitFor(() -> "暂时没有录制更多的音频".equals(ShadowToast.getTextOfLatestToast()));
		// Switching back to the top list brings five rows again.
		top.findViewById(R.id.btnTopList).performClick();
		rows(top, 5);
	}

	@Test
	public void playRateCommentAndOpenARowsCommentsAndClip() throws Exception {
		// first is published before second, so second is the newest and sits in row 0.
		int first = Host.publishedShow("singer1", 9, "first");
		int second = Host.publishedShow("singer2", 9, "second");
		Host.loggedInUser("critic");
		ActivityController<MyShowListActivity> controller = list(-1, 9, -1);
		MyShowListActivity activity = controller.get();
		ListView rows = rows(activity, 2);
		View newest = rows.getChildAt(0);
		View older = rows.getChildAt(1);

		View play = newest.findViewById(R.id.btnPlayAudio);
		play.performClick();
		assertEquals(R.drawable.btn_onair_03, Host.art(play));
		Host.waitFor(() -> Help.mMediaPlayer.isPlaying());
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(Help.mMediaPlayer).getTheAudioStreamType());
		// Tapping a playing row's button stops playback, sets the shared player to null and
		// restores the play art.
		play.performClick();
		assertNull(Help.mMediaPlayer);
		assertEquals(R.drawable.btn_play, Host.art(play));
		play.performClick();
		Host.waitFor(() -> Help.mMediaPlayer.isPlaying());
		// Starting another row while one plays resets the first row's button, so one show plays at
		// a time.
		older.findViewById(R.id.btnPlayAudio).performClick();
		assertEquals(R.drawable.btn_play, Host.art(play));
		assertEquals(R.drawable.btn_onair_03, Host.art(older.findViewById(R.id.btnPlayAudio)));
		Host.waitFor(() -> Help.mMediaPlayer.isPlaying());
		older.findViewById(R.id.btnPlayAudio).performClick();
		assertNull(Help.mMediaPlayer);
		assertEquals(R.drawable.btn_play, Host.art(older.findViewById(R.id.btnPlayAudio)));
		older.findViewById(R.id.btnPlayAudio).performClick();
		Host.waitFor(() -> Help.mMediaPlayer.isPlaying());
		// Pausing the screen releases the shared player.
		controller.pause();
		assertNull(Help.mMediaPlayer);
		controller.resume();
		assertEquals("[]", Host.tapTwiceWhilePreparing(play).toString());
		assertEquals(R.drawable.btn_play, Host.art(play));

		// The returned list must stay empty across the rating and comment requests below.
		List<String> onMainThread = Host.requestsOnMainThread();

		newest.findViewById(R.id.btnSetScore).performClick();
		// Choosing the second rating option shows 4.0 on the bar, and the server later reports a
		// score of 8 for that show. Rating the same show again is refused with a toast.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.waitFor(() -> "评分成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4.0f, ((RatingBar) newest.findViewById(R.id.ratingBar)).getRating(), 0.01);
		newest.findViewById(R.id.btnSetScore).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(() -> "不要重复操作啦".equals(ShadowToast.getTextOfLatestToast()));

		// The first comment dialog is submitted empty. The second, with text, raises the row's
		// count to 1.
		newest.findViewById(R.id.btnSetComment).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
		newest.findViewById(R.id.btnSetComment).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.txtComment)).setText("clear and slow");
		comment.findViewById(R.id.btnSubmit).performClick();
		Host.waitFor(() -> "评论(1)".equals(Host.text(newest, R.id.btnShowCommentList)));
		assertEquals("[]", onMainThread.toString());
		// Reading both shows back confirms that the comment and score landed on second, the
		// newest, while first keeps score 0.
		Show shown = (Show) WebService.getMidetiaShowById(Host.app().getHttpClient(), second).getError();
		assertEquals(1, shown.getCommentNum());
		assertEquals(8, shown.getScore());
		assertEquals(0, ((Show) WebService.getMidetiaShowById(Host.app().getHttpClient(), first).getError()).getScore());

		// The comment list opens for that show with targetType 1, and the clip button opens clip
		// 9.
		newest.findViewById(R.id.btnShowCommentList).performClick();
		Intent comments = Host.next(activity, MBlogCommentActivity.class);
		assertEquals(second, comments.getIntExtra("targetId", 0));
		assertEquals(1, comments.getIntExtra("targetType", 0));
		newest.findViewById(R.id.btnGoToMovieClip).performClick();
		assertEquals(9, Host.next(activity, MyShowActivity.class).getIntExtra("showId", 0));
	}
}
