/*
 * Plain holder for a user's fields. WebService.login hands one back as its payload on success, and
 * the comment test reads the user id from it. Setters store values as given and nothing is
 * checked.
 */
package com.midetia.entity;

/**
 * A user's profile: the public info of any user, plus the private fields of the logged-in one.
 */
public class Profile {
	private int id;
	private String email;
	private String name;
	private String registerTime;
	/**
	 * Three photo fields with S, M and L suffixes, each stored as the text it is set to.
	 */
	private String photoS;
	private String photoM;
	private String photoL;
	private String address;
	private String phone;
	private String zipCode;
	private String realName;
	/**
	 * These counts are ints that stay 0 until set.
	 */
	private int mbFansCount;
	private int mbFollowCount;
	private int mbMsgCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRegisterTime(String registerTime) {
		this.registerTime = registerTime;
	}

	public void setPhotoS(String photoS) {
		this.photoS = photoS;
	}

	public String getPhotoM() {
		return photoM;
	}

	public void setPhotoM(String photoM) {
		this.photoM = photoM;
	}

	public String getPhotoL() {
		return photoL;
	}

	public void setPhotoL(String photoL) {
		this.photoL = photoL;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setMbFansCount(int mbFansCount) {
		this.mbFansCount = mbFansCount;
	}

	public void setMbFollowCount(int mbFollowCount) {
		this.mbFollowCount = mbFollowCount;
	}

	public void setMbMsgCount(int mbMsgCount) {
		this.mbMsgCount = mbMsgCount;
	}
}
