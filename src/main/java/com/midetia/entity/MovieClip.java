/*
 * Plain holder for a clip's fields, set one by one and read back unchanged; nothing is checked or
 * converted, and ints stay 0 and strings null until set.
 */
package com.midetia.entity;

/**
 * A movie clip as the server describes it.
 */
public class MovieClip {
	private int id;
	private String name;
	/**
	 * The clip length is text, not a number, and callers get it back exactly as set.
	 */
	private String length;
	private int movieId;
	/**
	 * The snake_case names are kept as they stand, and their accessors follow them, as in
	 * getMovie_name.
	 */
	private String movie_name;
	private String dialog_cn;
	private String dialog_en;
	private String thumbnail128x80wJpg;
	private String video320wFlv;
	private String video320wMp4;
	private int refCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setMovieId(int movieId) {
		this.movieId = movieId;
	}

	public String getMovie_name() {
		return movie_name;
	}

	public void setMovie_name(String movie_name) {
		this.movie_name = movie_name;
	}

	public void setDialog_cn(String dialog_cn) {
		this.dialog_cn = dialog_cn;
	}

	public String getDialog_en() {
		return dialog_en;
	}

	public void setDialog_en(String dialog_en) {
		this.dialog_en = dialog_en;
	}

	public String getThumbnail128x80wJpg() {
		return thumbnail128x80wJpg;
	}

	public void setThumbnail128x80wJpg(String thumbnail128x80wJpg) {
		this.thumbnail128x80wJpg = thumbnail128x80wJpg;
	}

	public void setVideo320wFlv(String video320wFlv) {
		this.video320wFlv = video320wFlv;
	}

	public String getVideo320wMp4() {
		return video320wMp4;
	}

	public void setVideo320wMp4(String video320wMp4) {
		this.video320wMp4 = video320wMp4;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}
}
