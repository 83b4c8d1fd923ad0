/*
 * Plain holder for one comment as the comment list shows it; setters store values as given with no
 * checks, and ints stay 0 and strings null until set.
 */
package com.midetia.entity;

/**
 * A comment on a show, or a reply to another comment.
 */
public class Comment {
	private int id;
	private int msgId;
	private int userId;
	private String username;
	private String userPhoto;
	/**
	 * Kept as text; nothing here parses or formats it.
	 */
	private String time;
	private String comment;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
