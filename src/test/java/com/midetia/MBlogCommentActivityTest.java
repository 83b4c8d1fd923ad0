/*
 * Publishes shows on the stub, posts comments as different users, and opens the comment screen on
 * them. It checks the rows, the reply dialog, the commenter link, and the toasts for an empty show
 * and an unknown one. Each loggedInUser call replaces the stored auth, so every request acts as
 * the user who logged in last.
 */
package com.midetia;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.midetia.entity.Profile;
import com.midetia.server.WebService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shows commented on here are on clip 10. */
@RunWith(RobolectricTestRunner.class)
public class MBlogCommentActivityTest {

	/**
	 * Builds the screen through setup, so onCreate has already started the comment request.
	 */
	private static MBlogCommentActivity comments(int showId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MBlogCommentActivity.class)
				.putExtra("targetId", showId).putExtra("targetType", 1);
		return Robolectric.buildActivity(MBlogCommentActivity.class, intent).setup().get();
	}

	@Test
	public void listsCommentsRepliesAndOpensTheCommenter() throws Exception {
		int show = Host.publishedShow("narrator", 10, "my reading");
		Host.loggedInUser("commenter");
		AppGlobal app = Host.app();
		String auth = app.getMySetting().getUserAuthString();
		// WebService.login hands back the user's Profile as its payload, which gives the id that
		// the row's user link must carry.
		int commenterId = ((Profile) WebService.login(app.getHttpClient(), auth).getError()).getId();
		assertEquals(200, WebService.setComment(app.getHttpClient(), show, 1, "lovely accent", auth).getErrorCode());
		// From here on, requests act as the replier, so the reply below is posted under that name.
		Host.loggedInUser("replier");

		MBlogCommentActivity list = comments(show);
		ListView rows = list.getListView();
		// Waits for the adapter to hold the one comment and for a row to be laid out, since
		// getChildAt needs a laid-out child.
		Host.waitFor(() -> rows.getAdapter().getCount() == 1 && rows.getChildCount() > 0);
		View row = rows.getChildAt(0);
		assertEquals("commenter", Host.text(row, R.id.commentUsername));
		assertEquals("lovely accent", Host.text(row, R.id.commentComment));
		// The time depends on when the comment was posted, so only its length of 19 characters is
		// pinned.
		assertEquals(19, Host.text(row, R.id.commentTime).length());

		row.findViewById(R.id.btnReply).performClick();
		Dialog reply = ShadowDialog.getLatestDialog();
		((EditText) reply.findViewById(R.id.txtComment)).setText("thank you");
		// Records only the requests sent from the main thread after this point; the empty result
		// below shows the reply was sent from a worker thread.
		List<String> onMainThread = Host.requestsOnMainThread();
		reply.findViewById(R.id.btnSubmit).performClick();
		Host.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", onMainThread.toString());
		row.findViewById(R.id.btnGetMoreUserInfo).performClick();
		assertEquals(commenterId, Host.next(list, UserProfileActivity.class).getIntExtra("userId", 0));

		// A new screen fetches the list again. The reply, posted last, is listed first, and its
		// text carries a prefix naming the commenter before what was typed.
		ListView again = comments(show).getListView();
		Host.waitFor(() -> again.getAdapter().getCount() == 2 && again.getChildCount() > 1);
		assertEquals("replier", Host.text(again.getChildAt(0), R.id.commentUsername));
		assertEquals("回复 @commenter:thank you", Host.text(again.getChildAt(0), R.id.commentComment));
	}

	@Test
	public void noCommentsAndUnknownShowAreSaid() throws Exception {
		int show = Host.publishedShow("quiet", 10, "nobody listens");
		comments(show);
		Host.waitFor(() -> "暂时没有评论".equals(ShadowToast.getTextOfLatestToast()));
		// No show has id 99999, so the toast shows the error text from the request.
		comments(99999);
		Host.waitFor(() -> "非法的参数ID".equals(ShadowToast.getTextOfLatestToast()));
	}
}
