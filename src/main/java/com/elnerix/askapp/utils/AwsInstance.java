/*
 * Builds the storage client the app uploads pictures with, once per process, and hands the same
 * client to every caller. Creation is lazy and guarded by the class lock, so two threads asking at
 * once still share one client.
 */
package com.elnerix.askapp.utils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public class AwsInstance {

	private static AwsInstance sInstance;
	private AmazonS3Client mAmazonS3Client;

	private AwsInstance() {
		mAmazonS3Client = new AmazonS3Client(new BasicAWSCredentials(
				Constants.AWS_ACCESS_KEY, Constants.AWS_SECRET_KEY));
		mAmazonS3Client.setEndpoint(Constants.S3_ENDPOINT);
		// Path-style access puts the bucket in the path, so addresses take the endpoint/bucket/key
		// form that Constants.ATTACHEMENT_SERVER builds.
		mAmazonS3Client.setS3ClientOptions(S3ClientOptions.builder()
				.setPathStyleAccess(true).build());
	}

	public static synchronized AwsInstance getInstance() {
		if (sInstance == null) {
			sInstance = new AwsInstance();
		}
		return sInstance;
	}

	public AmazonS3Client getAmazonS3Client() {
		return mAmazonS3Client;
	}

	public static String getPictureBucket() {
		return Constants.PICTURE_BUCKET;
	}
}
