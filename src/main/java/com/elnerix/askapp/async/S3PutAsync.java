/*
 * Uploads a list of local files, one after another, to the picture bucket while a non-cancelable
 * progress dialog is shown, then reports to an AwsFileUploadListner. Each object is keyed by the
 * file's bare name and made publicly readable. On success the listener gets the uploaded names
 * joined into one string, each followed by GeneralUtils.FILE_SEPARATOR. A null or empty list, or
 * any failure, gives the error callback instead.
 */
package com.elnerix.askapp.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.elnerix.askapp.R;
import com.elnerix.askapp.listeners.AwsFileUploadListner;
import com.elnerix.askapp.utils.AwsInstance;
import com.elnerix.askapp.utils.GeneralUtils;
import com.elnerix.askapp.utils.S3TaskResult;

import java.io.File;
import java.util.List;

public class S3PutAsync extends AsyncTask<Void, Void, S3TaskResult> {
	
	private AwsInstance mAwsInstance = AwsInstance.getInstance();
	private PutObjectRequest mPutRequest;
	private File mImageFile;
	private AmazonS3Client mAmazonS3Client = mAwsInstance.getAmazonS3Client();
	private ProgressDialog dialog;
	private AwsFileUploadListner mListener;
	private List<String> mFilePaths;
	private StringBuilder mFileListBuilder;
	private S3TaskResult mS3TaskResult = new S3TaskResult();

	public S3PutAsync(Context context, List<String> filePaths) {
		mFilePaths = filePaths;
		mFileListBuilder = new StringBuilder();
		dialog = new ProgressDialog(context, R.style.CustomProgressDialog);
	}

	protected void onPreExecute() {
		super.onPreExecute();
		dialog.setMessage("Sending...");
		dialog.show();
		dialog.setCancelable(false);
	}

	protected S3TaskResult doInBackground(Void... nothing) {
		// A null or empty list returns null, which onPostExecute reports as an upload error.
		if (mFilePaths == null || mFilePaths.size() <= 0) {
			return null;
		}
		int no_of_files = mFilePaths.size();
		try {
			// Files upload in list order, and the first exception stops the loop and makes the
			// result null. For paths ending in a.jpg and b.jpg with separator S, the path string
			// becomes a.jpgSb.jpgS.
			for (int i = 0; i < no_of_files; i++) {
				String s = mFilePaths.get(i);
				mImageFile = new File(mFilePaths.get(i));
				pushToAws(mImageFile);
				mFileListBuilder.append(mImageFile.getName());
				mFileListBuilder.append(GeneralUtils.FILE_SEPARATOR);
			}

		} catch (Exception e) {
			mS3TaskResult.setErrorMessage(e.getMessage());
			e.printStackTrace();
			return null;
		}
		mS3TaskResult.setFilePath(mFileListBuilder.toString());
		return mS3TaskResult;
	}

	@Override
	protected void onPostExecute(S3TaskResult s3TaskResult) {
		super.onPostExecute(s3TaskResult);
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (s3TaskResult != null) {			
			mListener.onFileUploadSuccess(s3TaskResult.getFilePath());
		} else {
			mListener.onFileUploadError();
		}
	}

	private void pushToAws(File file) throws Exception {
		// The key is only the file name, so two paths with the same name write to the same object.
		mPutRequest = new PutObjectRequest(AwsInstance.getPictureBucket(),
				file.getName(), file);
		mPutRequest.setCannedAcl(CannedAccessControlList.PublicRead);
		mAmazonS3Client.putObject(mPutRequest);
	}

	public void setAwsFileUploadListener(AwsFileUploadListner listener) {
		mListener = listener;
	}
}
