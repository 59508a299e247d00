/*
 * Callbacks that report how an upload of files to storage ended.
 */
package com.elnerix.askapp.listeners;

public interface AwsFileUploadListner {

	/** The uploaded files' names, each followed by GeneralUtils.FILE_SEPARATOR. */
	void onFileUploadSuccess(String concatFileStrings);

	void onFileUploadError();
}
