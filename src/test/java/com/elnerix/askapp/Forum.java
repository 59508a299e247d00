/*
 * Acts as a JUnit rule around each test. before starts a fresh ForumServer and empties the thread
 * cache; after stops the server and drains the app's pending work. Tests use its helpers to sign
 * the device's user in, to act as the other person through the same HTTP calls the app makes, to
 * make pictures and a blocked picture folder, and to wait for the looper and background tasks.
 */
package com.elnerix.askapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.elnerix.askapp.utils.GCMUtils;
import com.elnerix.askapp.utils.HttpUtils;
import com.elnerix.askapp.utils.ThreadCache;
import com.elnerix.askapp.views.HomeActivity;

import forumserver.ForumServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Runs the forum server stand-in around each test, and speaks to it as the other person would. */
public class Forum extends ExternalResource {

	public ForumServer server;

	@Override
	protected void before() throws Throwable {
		server = ForumServer.start();
		// The thread id cache is a static of the app's process, which a new test starts anew.
		ThreadCache.init(RuntimeEnvironment.getApplication());
		ThreadCache.getInstance().mCache.clear();
	}

	@Override
	protected void after() {
		server.stop();
		// A Home screen's open cursor, closed by the garbage collector during a later test, would
		// make the screen ask for a page then, into that test's app. It is closed here instead,
		// and what that starts ends before the next test.
		for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance()
				.getActivitiesInStage(Stage.RESUMED)) {
			if (activity instanceof HomeActivity) {
				ListView threads = (ListView) activity.findViewById(R.id.listPostList);
				((CursorAdapter) threads.getAdapter()).changeCursor(null);
			}
		}
		// Drains the main looper and the task pool, so nothing begun in this test runs into the
		// next one.
		awaitTasks();
	}

	/** Logs this device's user in as the app does once GCM has registered it. */
	public void signIn(String email, String name) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", email).putString("displayname", name).commit();
		// Fails the test when the server refuses. The registration id follows the same "reg-"
		// pattern as register below.
		assertTrue(GCMUtils.register(RuntimeEnvironment.getApplication(), "reg-" + email));
	}

	public JSONObject call(String action, String... params) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// Parameters come as key, value pairs: call(a, "x", "1", "y", "2") sends x=1 and y=2. An
		// odd count throws when the last key has no value.
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return new JSONObject(HttpUtils.post("http://app.example/api/" + action, map));
	}

	public void register(String email, String name) throws Exception {
		call("registerUser.action", "param_email", email, "param_display_name", name,
				"param_reg_id", "reg-" + email);
	}

	/** A post from one person to another; thread 0 starts a thread. Returns the answer. */
	public JSONObject post(String from, String to, long threadId, String title, String text,
			String files) throws Exception {
		return call("createNewPost.action", "param_created_by_email", from, "param_posted_to_email", to,
				"param_thread_id", String.valueOf(threadId), "param_post_title", title,
				"param_msg_content", text, "param_fileFileName", files);
	}

	/** A JPEG file of one colour, as a camera or the annotator would leave it. */
	public static File jpeg(String name, int width, int height) throws Exception {
		// The image is filled with one colour, so only its size and format matter to a test.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(java.awt.Color.ORANGE);
		graphics.fillRect(0, 0, width, height);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** A plain file where the app keeps its pictures, so that none can be written till it goes. */
	public static File blockPictures() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		File block = new File(dcim, "AskApp");
		// Fails if anything, file or folder, already has that name. The caller deletes the
		// returned file to let pictures be written again.
		assertTrue(block.createNewFile());
		return block;
	}

	/** Lets the main looper and the background work run for a second. */
	public static void settle() {
		final long end = System.currentTimeMillis() + 1000;
		// Waits real time, since background threads run on the real clock while the looper
		// advances in 20 ms steps.
		await(() -> System.currentTimeMillis() > end);
	}

	/** Lets the main looper and the app's background tasks run until none is left. */
	public static void awaitTasks() {
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Only tasks that are running in the pool are counted, and the looper must be idle at the
		// same check.
		await(() -> tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Lets the main looper and the background work run until the condition holds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round advances the simulated main looper clock by 20 ms, running whatever falls
			// due, before the condition is tested.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// The 20 second limit is real time, so a condition that never holds fails instead of
			// hanging.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// The short sleep gives background threads real time to finish between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
