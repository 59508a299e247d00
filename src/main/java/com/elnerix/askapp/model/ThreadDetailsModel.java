/*
 * Holds one row of the thread list: the thread's id, who started it, its title, a snippet of its
 * text, when it was last posted to, whether it has attachments, and its status. It is filled
 * through setters and read back through getters; no field is checked or derived.
 */
package com.elnerix.askapp.model;

public class ThreadDetailsModel {

	private long threadID;
	private String senderName;
	private String senderEmail;
	private String postTitle;
	private String postSnippet;
	/**
	 * Because it is text, it must be parsed and multiplied by 1000 before
	 * GeneralUtils.formatTimeStampString can use it as milliseconds.
	 */
	private String lastPostTime;
	private int hasAttachment;
	private String status;

	public long getThreadID() {
		return threadID;
	}

	public void setThreadID(long threadID) {
		this.threadID = threadID;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public String getPostTitle() {
		return postTitle;
	}

	public void setPostTitle(String postTitle) {
		this.postTitle = postTitle;
	}

	public String getPostSnippet() {
		return postSnippet;
	}

	public void setPostSnippet(String postSnippet) {
		this.postSnippet = postSnippet;
	}

	/** Epoch seconds as text. */
	public String getLastPostTime() {
		return lastPostTime;
	}

	public void setLastPostTime(String lastPostTime) {
		this.lastPostTime = lastPostTime;
	}

	public int getHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(int hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
