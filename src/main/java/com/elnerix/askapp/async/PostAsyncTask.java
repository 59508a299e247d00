/*
 * Fires a form POST to a named API action in the background and shows a toast with the outcome.
 * execute must be given the field map first and the action name second. The code is 200 whenever
 * HttpUtils.post returns without throwing an IOException, and -1 when it throws one.
 */
package com.elnerix.askapp.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elnerix.askapp.utils.HttpUtils;

import java.io.IOException;
import java.util.Map;

public class PostAsyncTask extends AsyncTask<Object, Integer, Integer> {

	private Context mContext;

	public PostAsyncTask(Context context) {
		mContext = context;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Integer doInBackground(Object... params) {
		Map<String, String> data = (Map<String, String>) params[0];
		String action = (String) params[1];
		Integer responseStatusCode;
		try {
			HttpUtils.post("http://app.example/api/" + action,
					data);

			responseStatusCode = 200;
		} catch (IOException e) {
			e.printStackTrace();
			responseStatusCode = -1;
		}
		return responseStatusCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result.intValue() == 200) {
			Toast.makeText(mContext, "Posted Successfully", Toast.LENGTH_SHORT)
					.show();
		} else if (result.intValue() == -1) {
			Toast.makeText(mContext,
					"Post Unsuccessful, please try again later",
					Toast.LENGTH_SHORT).show();
		}
	}

}
