/*
 * Holds a web request's outcome as a code, a body and a message, for the OnWebRequestListener
 * callbacks.
 */
package com.elnerix.askapp.utils;

public class ResponseStatus {

	private int statusCode;
	private String content;
	private String statusMessage;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
