/*
 * Registers this device with the forum server, or withdraws it, through form posts made by
 * HttpUtils. Registration reads the user's email and display name from the default preferences, so
 * they must be stored first. On success it saves the server's user id there and marks the device
 * registered.
 */
package com.elnerix.askapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells the forum server about this device's GCM registration.
 */
public class GCMUtils {

	private static final String TAG = "GCMUtils";

	/**
	 * Registers the user MainActivity stored, with the device's id; the server's user id is kept
	 * as "userID". Returns whether the server took it.
	 */
	public static boolean register(Context context, String regId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String, String> params = new HashMap<String, String>();
		// A missing preference is sent as null, which HttpUtils turns into an empty value.
		params.put("param_email", settings.getString("email", null));
		params.put("param_display_name", settings.getString("displayname", null));
		params.put("param_reg_id", regId);
		try {
			JSONObject answer = new JSONObject(HttpUtils.post(
					"http://app.example/api/registerUser.action", params));
			// The answer's own status field decides, apart from the HTTP code; an answer whose
			// status is not 200 stores nothing.
			if (answer.getInt("status") != 200) {
				return false;
			}
			// commit writes synchronously, so the id is on disk before true is returned.
			settings.edit()
					.putString("userID", String.valueOf(answer.getLong("userID")))
					.putBoolean("is_registered", true).commit();
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Registration failed", e);
		} catch (JSONException e) {
			Log.w(TAG, "Registration failed", e);
		}
		// A connection error, a non-200 HTTP answer, an unreadable body or an answer without
		// userID all end here as false.
		return false;
	}

	public static void unregister(Context context, String regId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("param_reg_id", regId);
		try {
			HttpUtils.post("http://app.example/api/unregisterUser.action", params);
			// Reached only when the post went through, so a failed unregistration leaves the
			// device marked as registered.
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			Log.w(TAG, "Unregistration failed", e);
		}
	}
}
