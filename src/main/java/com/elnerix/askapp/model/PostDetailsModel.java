/*
 * Carries one post of a thread, filled through its setters. The thread id ties the post to its
 * ThreadDetailsModel. The sender and recipient each come as a name and an email, and the post time
 * is a number, unlike the text form a thread's last post time is kept in.
 */
package com.elnerix.askapp.model;

public class PostDetailsModel {

	private long postID;
	private long threadID;
	private long postTime;
	private String postContent;
	private String senderEmail;
	private String senderName;
	private String recipientEmail;
	private String recipientName;
	/**
	 * An int flag for whether the post has attachments, kept as the number it was set to.
	 */
	private int hasAttachment;
	private String attachmentId;
	/**
	 * Splitting on ";" gives the keys; each key placed after Constants.ATTACHEMENT_SERVER gives
	 * that attachment's address.
	 */
	private String attachmentUrl;

	public long getPostID() {
		return postID;
	}

	public void setPostID(long postID) {
		this.postID = postID;
	}

	public long getThreadID() {
		return threadID;
	}

	public void setThreadID(long threadID) {
		this.threadID = threadID;
	}

	/** Epoch seconds. */
	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public String getPostContent() {
		return postContent;
	}

	public void setPostContent(String postContent) {
		this.postContent = postContent;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public void setHasAttachment(int hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	/** The attachments' keys, each followed by ";". */
	public String getAttachmentUrl() {
		return attachmentUrl;
	}

	public void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}
}
