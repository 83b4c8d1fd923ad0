/*
 * Plain holder for one row's values, filled by setters and read back unchanged; no field is
 * checked or derived.
 */
package com.midetia.entity;

/**
 * One row of the home clip list.
 */
public class MidetiaHomeItem {
	private int id;
	private String thumbnail;
	private String title;
	private String desc;
	/**
	 * A length kept as text, so no unit or format is applied here.
	 */
	private String timeLength;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(String timeLength) {
		this.timeLength = timeLength;
	}
}
