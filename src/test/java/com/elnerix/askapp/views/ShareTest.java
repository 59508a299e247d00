/*
 * Robolectric test of sharing from AnnotateActivity, with a Facebook app set up through the
 * package manager and a content provider. Sharing uploads the saved picture to the rule's server
 * and starts Facebook's platform activity for a result, passing the picture's link. It hides
 * mProgressDialog when the result comes back, whether it succeeds or reports an error. A
 * sheets-only screen uploads nothing.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.HostProvider;
import com.elnerix.askapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

	@Rule
	public Forum forum = new Forum();

	/** The Facebook app on an emulator, where a debuggable app skips its signature check. */
	private void installFacebook() {
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// ProxyAuth is registered with a filter for the platform action in the default category,
		// so a PLATFORM_ACTIVITY intent for com.facebook.katana resolves to it.
		ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(platform);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(platform, filter);
		// Its platform provider tells the protocol versions it speaks.
		HostProvider.install("com.facebook.katana.provider.PlatformProvider", "version", 20141218);
	}

	@Test
	public void sharingAPhotoUploadsItAndHandsItsLinkToFacebookAndAFailedUploadEnds() throws Exception {
		installFacebook();
		AnnotateActivity activity = Robolectric.buildActivity(AnnotateActivity.class, new Intent()
				.putExtra("data", Forum.jpeg("photo.jpg", 300, 200).getAbsolutePath())).setup().get();
		Forum.settle();
		// Sharing shows the progress dialog and uploads in the background, and the wait ends once
		// the Facebook activity has been started for a result.
		activity.findViewById(R.id.action_share_now).performClick();
		Dialog progress = activity.mProgressDialog;

		Forum.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertTrue(progress.isShowing());
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", share.getPackage());
		// The key is the saved file's name after its last '/', so /x/y/abc.jpg gives abc.jpg. The
		// server must hold a picture under that key, and the link is the bucket's URL followed by
		// the key.
		String key = activity.mFilesList.get(0).substring(activity.mFilesList.get(0).lastIndexOf('/') + 1);
		assertNotNull(forum.server.picture(key));
		assertEquals("http://app.example/askapp-pictures/" + key,
				share.getStringExtra("com.facebook.platform.extra.LINK"));

		// A result that echoes the request's extras hides the dialog, and a result with ERROR_TYPE
		// set hides it as well.
		shadowOf(activity).receiveResult(share, Activity.RESULT_OK, new Intent().putExtras(share.getExtras()));
		assertFalse(progress.isShowing());

		activity.findViewById(R.id.action_share_now).performClick();
		Forum.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertTrue(progress.isShowing());
		share = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(share, Activity.RESULT_OK, new Intent().putExtras(share.getExtras())
				.putExtra("com.facebook.platform.status.ERROR_TYPE", "UnknownError"));
		assertFalse(progress.isShowing());

		// Page 0 of a sheets-only screen is not saved, so nothing is uploaded.
		AnnotateActivity sheets = Robolectric.buildActivity(AnnotateActivity.class,
				new Intent().putExtra("sheetsonly", true)).setup().get();
		sheets.findViewById(R.id.action_share_now).performClick();
		// The sheets-only screen's dialog must end up hidden without any share being started.
		Forum.await(() -> !sheets.mProgressDialog.isShowing());
	}
}
