package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import com.elnerix.askapp.Forum;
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

	/** The Facebook app's platform provider on the device, which tells its protocol versions. */
	public static class PlatformProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor versions = new MatrixCursor(new String[] {"version"});
			versions.addRow(new Object[] {20141218});
			return versions;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The Facebook app on an emulator, where a debuggable app skips its signature check. */
	private void installFacebook() {
		ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(platform);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(platform, filter);
		Robolectric.setupContentProvider(PlatformProvider.class, "com.facebook.katana.provider.PlatformProvider");
	}

	@Test
	public void sharingAPhotoUploadsItAndHandsItsLinkToFacebook() throws Exception {
		installFacebook();
		AnnotateActivity activity = Robolectric.buildActivity(AnnotateActivity.class, new Intent()
				.putExtra("data", Forum.jpeg("photo.jpg", 300, 200).getAbsolutePath())).setup().get();
		Forum.settle();
		activity.findViewById(R.id.action_share_now).performClick();
		Dialog progress = activity.mProgressDialog;

		Forum.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertTrue(progress.isShowing());
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", share.getPackage());
		String key = activity.mFilesList.get(0).substring(activity.mFilesList.get(0).lastIndexOf('/') + 1);
		assertNotNull(forum.server.picture(key));
		assertEquals("http://app.example/askapp-pictures/" + key,
				share.getStringExtra("com.facebook.platform.extra.LINK"));

		shadowOf(activity).receiveResult(share, Activity.RESULT_OK, new Intent().putExtras(share.getExtras()));
		assertFalse(progress.isShowing());

		activity.findViewById(R.id.action_share_now).performClick();
		Forum.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertTrue(progress.isShowing());
		share = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(share, Activity.RESULT_OK, new Intent().putExtras(share.getExtras())
				.putExtra("com.facebook.platform.status.ERROR_TYPE", "UnknownError"));
		assertFalse(progress.isShowing());
	}
}
