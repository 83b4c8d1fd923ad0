/*
 * Plain holder for one show's fields, set one by one and read back unchanged; nothing is checked
 * or derived, and ints stay 0 and strings null until set.
 */
package com.midetia.entity;

/**
 * A published show: a user's recorded reading of a movie clip.
 */
public class Show {
	private int msgId;
	private int userId;
	private String userName;
	private String userPhoto;
	private String content;
	private int commentNum;
	private int fwNum;
	private String client;
	private String time;
	/**
	 * Held as an int exactly as set; nothing here limits its range.
	 */
	private int score;
	private int movieClipId;
	/**
	 * The audio attachment and its length are both kept as text, not parsed.
	 */
	private String attachmentMofunshowAudio;
	private String attachmentMofunshowLength;
	private String textPreview;

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public void setFwNum(int fwNum) {
		this.fwNum = fwNum;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getMovieClipId() {
		return movieClipId;
	}

	public void setMovieClipId(int movieClipId) {
		this.movieClipId = movieClipId;
	}

	public String getAttachmentMofunshowAudio() {
		return attachmentMofunshowAudio;
	}

	public void setAttachmentMofunshowAudio(String attachmentMofunshowAudio) {
		this.attachmentMofunshowAudio = attachmentMofunshowAudio;
	}

	public void setAttachmentMofunshowLength(String attachmentMofunshowLength) {
		this.attachmentMofunshowLength = attachmentMofunshowLength;
	}

	public String getTextPreview() {
		return textPreview;
	}

	public void setTextPreview(String textPreview) {
		this.textPreview = textPreview;
	}
}
