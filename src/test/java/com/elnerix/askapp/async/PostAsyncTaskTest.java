/*
 * Runs PostAsyncTask against the Forum rule's server and checks both its toast and the server's
 * resulting state, first for a known action and then for an unknown one.
 */
package com.elnerix.askapp.async;

import static org.junit.Assert.assertEquals;

import com.elnerix.askapp.Forum;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostAsyncTaskTest {

	@Rule
	public Forum forum = new Forum();

	@Test
	public void postsTheMapToTheActionAndToastsTheOutcome() throws Exception {
		Map<String, String> data = new HashMap<String, String>();
		data.put("param_email", "me@example.com");
		data.put("param_display_name", "Me");
		data.put("param_reg_id", "reg-1");
		// The map's entries become the request's parameters and the string names the server
		// action.
		new PostAsyncTask(RuntimeEnvironment.getApplication()).execute(data, "registerUser.action");
		Forum.await(() -> "Posted Successfully".equals(ShadowToast.getTextOfLatestToast()));
		// The registration took effect: looking up the same email gives userID 1, the first user
		// on a fresh server.
		assertEquals(1, forum.call("registerUser.action", "param_email", "me@example.com")
				.getInt("userID"));

		// An action the server doesn't serve leads to the failure toast instead.
		new PostAsyncTask(RuntimeEnvironment.getApplication()).execute(data, "noSuchCall.action");
		Forum.await(() -> "Post Unsuccessful, please try again later".equals(ShadowToast.getTextOfLatestToast()));
	}
}
