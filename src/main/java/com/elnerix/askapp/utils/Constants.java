/*
 * Gathers the storage settings that the upload client and the attachment addresses share.
 */
package com.elnerix.askapp.utils;

public class Constants {

	// The picture bucket, reached path-style on the forum's host. The keys are placeholders.
	public static final String S3_ENDPOINT = "http://app.example";
	/**
	 * This name is both the bucket uploads go to and the second part of every attachment address,
	 * so changing it changes both.
	 */
	public static final String PICTURE_BUCKET = "askapp-pictures";
	public static final String AWS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
	public static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";

	/** An attachment's URL is this followed by its key. */
	public static final String ATTACHEMENT_SERVER = S3_ENDPOINT + "/" + PICTURE_BUCKET + "/";
}
