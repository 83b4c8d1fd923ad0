/*
 * Shows a comment dialog near the bottom of the screen, posts the typed text to the server on a
 * worker thread and reports the outcome in a result label. The caller constructs it with an HTTP
 * client, an auth string and a callback, then calls setDisplay with the target id, target type and
 * score. setDisplay must come first, since it inflates the views that submitComment reads.
 */
package com.midetia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fun.CallBack.CallBack;
import com.midetia.R;
import com.midetia.entity.Response;
import com.midetia.server.WebService;

import org.apache.http.client.HttpClient;

public class CommentDialog extends Dialog {

	private Button btnSubmit, btnCancel;
	private EditText txtComment;
	private TextView txtCommentResult;

	private Window window = null;
	private CallBack callBack;
	private HttpClient httpClient;
	private String auth;

	public CommentDialog(Context context, HttpClient httpClient, String auth,
			CallBack callBack) {
		super(context);
		this.callBack = callBack;
		this.httpClient = httpClient;
		this.auth = auth;
	};

	public void setDisplay(final int targetId, final int targetType,
			final int score) {

		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.comment_dialog);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		txtComment = (EditText) findViewById(R.id.txtComment);
		txtCommentResult = (TextView) findViewById(R.id.txtCommentResult);

		setProperty();// 此方法用来设置dialog的位置等属性

		this.setTitle("评论");
		this.show();

		btnSubmit.setOnClickListener(new android.view.View.OnClickListener() {
			// 提交评论并关闭对话框
			public void onClick(View v) {

				// The dialog closes at once. The reply is still handled later by the handler made
				// in submitComment.
				submitComment(targetId, targetType, score);
				CommentDialog.this.dismiss();
			}
		});

		btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				CommentDialog.this.dismiss();
			}
		});
	}

	private void setProperty() {

		window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();

		wl.x = 0;
		wl.y = 180;
		wl.alpha = 1.0f;
		wl.gravity = Gravity.BOTTOM;
		window.setAttributes(wl);
	}

	private void submitComment(final int targetId, final int targetType, final int score) {
		final String comment = txtComment.getText().toString();
		String rcStr = "";

		// An empty comment sends no request and only shows the prompt text.
		if (!comment.equals("")) {
			rcStr = "提交评论...";
			// The request runs off the main thread; its answer is shown back on it.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					Response rc = (Response) msg.obj;
					String rcStr;
					// Only error code 200 counts as success and hands the score to the callback;
					// any other code shows the failure text.
					if (rc.getErrorCode() == 200) {
						rcStr = "评论成功";
						callBack.execute(score);
					} else
						rcStr = "评论失败";
					txtCommentResult.setText(rcStr);
				}
			};
			new Thread() {
				public void run() {
					handler.sendMessage(handler.obtainMessage(0, WebService.setComment(httpClient, targetId,
							targetType, comment, auth)));
				}
			}.start();
		} else
			rcStr = "请输入评论内容";

		// This runs before the reply can arrive, so the progress text shows first and the handler
		// replaces it later.
		txtCommentResult.setText(rcStr);
	}
}
