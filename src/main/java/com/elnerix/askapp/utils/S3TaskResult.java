/*
 * Holds the outcome of one storage transfer: the file's path, or an error message.
 */
package com.elnerix.askapp.utils;

public class S3TaskResult {

	private String filePath;
	private String errorMessage;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
