/*
 * Sends one form post and reads back the whole answer as text. The body is encoded and measured
 * first, then sent with a fixed length, and only the body of an HTTP 200 answer is returned.
 */
package com.elnerix.askapp.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

	/**
	 * Posts the map form-encoded and returns the answer's body; an answer other than 200 throws.
	 */
	public static String post(String endpoint, Map<String, String> params)
			throws IOException {
		StringBuilder body = new StringBuilder();
		// Pairs follow the map's iteration order, so {a=1, b=x y} can be sent as a=1&b=x+y.
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
			// A null value leaves only "key=", an empty value.
			if (param.getValue() != null) {
				body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		// The body is encoded before connecting because fixed-length streaming needs the exact
		// byte count up front.
		byte[] bytes = body.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			// Runs on every path, including the thrown non-200 case, so no connection is left
			// open.
			conn.disconnect();
		}
	}
}
