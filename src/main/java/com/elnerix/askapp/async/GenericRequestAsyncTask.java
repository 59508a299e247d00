/*
 * Sends one HTTP POST to the app's API in the background and reports the outcome to an
 * OnWebRequestListener on the main thread. The body is either URL-encoded form fields or a
 * prebuilt multipart entity. The constructor used fixes the post type, and doInBackground
 * dispatches on it. Both request builders share executePost and readStream, and one ResponseStatus
 * instance is filled in for every outcome. The listener must be set before execute, since
 * onPostExecute calls it unconditionally.
 */
package com.elnerix.askapp.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elnerix.askapp.R;
import com.elnerix.askapp.listeners.OnWebRequestListener;
import com.elnerix.askapp.utils.ResponseStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GenericRequestAsyncTask extends
		AsyncTask<Void, Void, ResponseStatus> {

	private List<NameValuePair> mRequestparams;
	private Context mContext;
	int mStatusCode;
	String mContent;
	PostType mType;
	private String mEndpoint;
	private OnWebRequestListener webRequestListener;
	private HttpResponse httpResponse = null;
	/**
	 * The same status object is reused for success and for the -1 failure case, so callers receive
	 * this one instance.
	 */
	private ResponseStatus responeStatus = new ResponseStatus();
	private HttpClient httpClient = new DefaultHttpClient();

	MultipartEntity mEntity;

	private GenericRequestAsyncTask() {
	}

	public enum PostType {
		BASIC_WEB_POST, MULTIPART_POST
	}

	public GenericRequestAsyncTask(Context context, String endPoint,
			List<NameValuePair> params) {
		this();
		mEndpoint = endPoint;
		mContext = context;
		mRequestparams = params;
		mType = PostType.BASIC_WEB_POST;
	}

	/**
	 * doInBackground dispatches on postType, and only the MULTIPART_POST branch sends mEntity.
	 */
	public GenericRequestAsyncTask(Context context, PostType postType,
			String endPoint, MultipartEntity entity) {
		this();
		mContext = context;
		mEndpoint = endPoint;
		mEntity = entity;
		mType = postType;
	}

	public void setOnWebRequestListener(
			OnWebRequestListener restWebRequestListener) {
		this.webRequestListener = restWebRequestListener;
	}

	@Override
	protected ResponseStatus doInBackground(Void... params) {
		ResponseStatus result = null;
		switch (mType) {

		case BASIC_WEB_POST:
			result = requestBasicTextPost();
			break;
		case MULTIPART_POST:
			result = requestMultiPartPost();
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	protected void onPostExecute(ResponseStatus result) {
		// Only 200 counts as success. result is null when the server answered with another code or
		// the body could not be read. Its status is -1 when the request threw, so the error
		// callback may receive null.
		if (result != null && result.getStatusCode() == 200) {
			webRequestListener.onWebRequestCompleted(result);
		} else {
			webRequestListener.onWebRequestError(result);
			Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private ResponseStatus requestMultiPartPost() {
		ResponseStatus status;
		HttpPost httppost = new HttpPost(
				"http://app.example/api" + mEndpoint);
		// Any exception, whether from building the request or from the network, is caught and
		// turned into status -1 with no content instead of propagating.
		try {
			httppost.setEntity(mEntity);
			System.out.println("\nSending 'POST' request to URL : "
					+ "http://app.example/api" + mEndpoint);
			System.out.println("Post parameters : " + httppost.getEntity());
			status = executePost(httppost);

		} catch (Exception ex) {
			ex.printStackTrace();
			responeStatus.setStatusCode(-1);
			responeStatus.setContent(null);
			status = responeStatus;
		}
		return status;
	}

	private ResponseStatus requestBasicTextPost() {
		ResponseStatus status;
		HttpPost httppost = new HttpPost(
				"http://app.example/api" + mEndpoint);
		// The form entity is built inside the try, so an encoding failure also ends up as status
		// -1.
		try {
			httppost.setEntity(new UrlEncodedFormEntity(mRequestparams));
			System.out.println("\nSending 'POST' request to URL : "
					+ "http://app.example/api" + mEndpoint);
			System.out.println("Post parameters : " + httppost.getEntity());
			status = executePost(httppost);
		} catch (Exception ex) {
			ex.printStackTrace();
			responeStatus.setStatusCode(-1);
			responeStatus.setContent(null);
			status = responeStatus;
		}
		return status;
	}

	private ResponseStatus executePost(HttpPost httppost) throws Exception {
		httpResponse = httpClient.execute(httppost);
		mStatusCode = httpResponse.getStatusLine().getStatusCode();
		// A body is read only for 200. Any other code, or a body that readStream returned as null,
		// falls through to the shutdown below and yields null.
		if (mStatusCode == 200) {
			mContent = readStream(httpResponse.getEntity().getContent());
			if (mContent != null) {
				responeStatus.setContent(mContent);
				responeStatus.setStatusCode(200);
				responeStatus.setStatusMessage(httpResponse.getStatusLine()
						.getReasonPhrase());
				return responeStatus;
			}
		}
		// Lets go of the connection that an unread answer holds.
		httpClient.getConnectionManager().shutdown();
		return null;
	}

	/**
	 * Lines are joined without their line breaks, so a body of two lines "a" and "b" comes back as
	 * "ab". An IOException mid-read returns null, and the reader is closed either way.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuilder sbr = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
				sbr.append(line);
			}
			return sbr.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
