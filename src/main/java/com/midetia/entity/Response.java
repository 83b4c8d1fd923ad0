package com.midetia.entity;

/**
 * The answer of a WebService call: errorCode is the HTTP status or the server's error code, and
 * error carries the payload on 200, else the message.
 */
public class Response {
	private int errorCode;
	private Object error;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Object getError() {
		return error;
	}

	public void setError(Object error) {
		this.error = error;
	}
}
