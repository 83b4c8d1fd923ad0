/*
 * Binds a list of Comment objects to rows for a MidetiaBaseListActivity, each row showing author,
 * time and text plus two buttons. The profile button starts UserProfileActivity for result with
 * the comment's userId. The reply button opens ReplyCommentDialog with the shared HttpClient, the
 * auth string from Setting, and the comment's author and id. Rows are recycled, so every listener
 * is set again on each bind and captures the current comment's values.
 */
package com.midetia.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midetia.AppGlobal;
import com.midetia.MidetiaBaseListActivity;
import com.midetia.R;
import com.midetia.UserProfileActivity;
import com.midetia.entity.Comment;
import com.midetia.utils.Setting;
import com.midetia.view.ReplyCommentDialog;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;

public class CommentListAdapter extends BaseAdapter {

	private MidetiaBaseListActivity context;
	private LayoutInflater inflater;
	/**
	 * Read directly by getCount, getItem and getView; setDatas only swaps the reference, so the
	 * caller must call notifyDataSetChanged afterwards.
	 */
	private ArrayList<Comment> datas;
	private Setting mySetting;

	private int layout;
	private static final String tag = CommentListAdapter.class.getSimpleName();

	public CommentListAdapter(MidetiaBaseListActivity context, ArrayList<Comment> datas) {
		this(context, datas, R.layout.comment_item);
	}

	public CommentListAdapter(MidetiaBaseListActivity context, ArrayList<Comment> datas, int layout) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.datas = datas;
		this.context = context;
		this.layout = layout;
	}

	public void setDatas(ArrayList<Comment> datas) {
		this.datas = datas;
	}

	public int getCount() {
		return this.datas.size();
	}

	public Object getItem(int location) {
		return this.datas.get(location);
	}

	/**
	 * The position serves as the id here, not the comment's own id that replies use.
	 */
	public long getItemId(int location) {
		return location;
	}

	public View getView(int location, View convertView, ViewGroup parent) {

		View listViewItem = null;

		if (convertView == null) {
			listViewItem = inflater.inflate(this.layout, parent, false);
		} else {
			listViewItem = convertView;
		}

		// The row layout's root must be a LinearLayout, or this cast throws.
		final LinearLayout ll = (LinearLayout) listViewItem;
		final TextView commentUsername = (TextView) ll.findViewById(R.id.commentUsername);
		TextView commentTime = (TextView) ll.findViewById(R.id.commentTime);
		TextView commentComment = (TextView) ll.findViewById(R.id.commentComment);
		final Button btnReply = (Button) ll.findViewById(R.id.btnReply);
		Button btnGetMoreUserInfo = (Button) ll.findViewById(R.id.btnGetMoreUserInfo);

		final Comment item = this.datas.get(location);

		commentUsername.setText(item.getUsername());
		commentTime.setText(item.getTime());
		commentComment.setText(item.getComment());

		// Looked up on every bind; auth below is captured then, so a row keeps the value from its
		// last bind.
		mySetting = ((AppGlobal) context.getApplication()).getMySetting();
		
		final String auth = mySetting.getUserAuthString();
		final String userName = item.getUsername();
		
		// Returning false leaves the touch unconsumed, so the click listener set below still runs.
		btnReply.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Button btnReply = (Button) ll.findViewById(R.id.btnReply);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				return false;
			}

		});
		btnGetMoreUserInfo.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Button btnGetMoreUserInfo = (Button) ll.findViewById(R.id.btnGetMoreUserInfo);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
				}
				return false;
			}

		});

		// Captured per bind so a recycled row opens the profile of the comment it currently shows.
		final int userId = item.getUserId();

		btnGetMoreUserInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, UserProfileActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("userId", userId);
				intent.putExtras(bundle);
				// Request code 0; UserProfileActivity answers with result code 4 when it closes on
				// an error.
				context.startActivityForResult(intent, 0);
			}
		});
		
		// The reply targets this comment's id together with userName and auth captured at bind
		// time.
		final int targetId = item.getId();

		btnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HttpClient httpclient = ((AppGlobal) context.getApplication()).getHttpClient();
				ReplyCommentDialog replyCommentDialog = new ReplyCommentDialog(context, httpclient, auth,userName);
				replyCommentDialog.setDisplay(targetId,1,0);	
			}
		});

		return listViewItem;
	}

}
