/*
 * Loads the comments of the show named by targetId in one request on a worker thread, then appends
 * them on the UI thread to the list the adapter shows. An empty result or a failed request is
 * reported with a toast instead of rows.
 */
package com.midetia;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.midetia.adapter.CommentListAdapter;
import com.midetia.entity.Comment;
import com.midetia.entity.Response;
import com.midetia.server.WebService;

import java.util.ArrayList;

/**
 * The comments of one show, whose id arrives as the "targetId" extra.
 */
public class MBlogCommentActivity extends MidetiaBaseListActivity {

	private static final int INIT_COMMENT_LIST_OVER = 0;
	private static final int INIT_COMMENT_LIST_ERR = 1;
	/**
	 * Passed to WebService.getCommentList together with targetId; setList makes this single call,
	 * so no later page is fetched here.
	 */
	private static final int MAX_COUNT = 20;

	private int targetId;
	private ArrayList<Comment> commentList;
	private CommentListAdapter commentListAdapter;

	@Override
	protected void initParams() {
		setContentView(R.layout.comment_list);
		targetId = getIntent().getIntExtra("targetId", 0);
		commentList = new ArrayList<Comment>();
		// The adapter is given commentList itself, so appending to that list and calling
		// notifyDataSetChanged is how rows appear.
		commentListAdapter = new CommentListAdapter(this, commentList);
		setListAdapter(commentListAdapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setList() {
		CharSequence strDialogBody = getString(R.string.process_dialog_body);
		final ProgressDialog dialog = ProgressDialog.show(this, "", strDialogBody, true);

		// Built on the UI thread during onCreate, so handleMessage runs there.
		final Handler progreshandler = new Handler() {
			public void handleMessage(Message msg) {
				if (dialog != null)
					dialog.dismiss();
				switch (msg.what) {
				case INIT_COMMENT_LIST_OVER:
					ArrayList<Comment> cList = (ArrayList<Comment>) msg.obj;
					// On success obj is the list from the Response; an empty list leaves the
					// screen empty and only brings a toast.
					if (cList.size() > 0) {
						commentList.addAll(cList);
						commentListAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), "暂时没有评论", Toast.LENGTH_SHORT).show();
					}
					break;
				case INIT_COMMENT_LIST_ERR:
					Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		new Thread() {
			public void run() {
				Message message = Message.obtain();
				Response rc = WebService.getCommentList(((AppGlobal) getApplication()).getHttpClient(), targetId, MAX_COUNT, 0);
				// obj is set before the status check: on 200 it holds the comment list, otherwise
				// the error text, and what tells the handler which cast to make.
				message.obj = rc.getError();
				if (rc.getErrorCode() == 200) {
					message.what = INIT_COMMENT_LIST_OVER;
				} else {
					message.what = INIT_COMMENT_LIST_ERR;
				}
				progreshandler.sendMessage(message);
			}
		}.start();
	}
}
