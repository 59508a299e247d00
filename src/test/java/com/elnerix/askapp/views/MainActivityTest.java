/*
 * Robolectric tests of MainActivity, the login screen. The tests cover its spinner of Google
 * accounts, the refusal of an empty name, and registration through the GCM intent and
 * GCMIntentService against the rule's server. They also cover launches once is_registered is set:
 * a plain launch goes to HomeActivity, and one carrying a thread_id goes to PostDetailsActivity.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;


import com.elnerix.askapp.Forum;
import com.elnerix.askapp.GCMIntentService;
import com.elnerix.askapp.R;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public Forum forum = new Forum();

	@Test
	public void loginFormListsTheAccountsAndRefusesAnEmptyName() {
		// With no account on the device, the form still opens.
		Robolectric.buildActivity(MainActivity.class).setup();
		// The account is added only after the first build, so it is the second screen that must
		// list it in the spinner.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("ann@example.com", "com.google"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("ann@example.com",
				((Spinner) activity.findViewById(R.id.spinnerEmail)).getSelectedItem());
		// The name field is left empty, so the login is refused with login_name_err_msg.
		activity.findViewById(R.id.btnLogin).performClick();
		assertEquals(activity.getString(R.string.login_name_err_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginRegistersThroughGcmAndTheServerThenLoginAgainOpensHome() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TextView) activity.findViewById(R.id.editName)).setText("Ann");
		activity.findViewById(R.id.btnLogin).performClick();

		// The login click starts a service intent, and handing it straight to GCMIntentService
		// runs the registration. That must store userID "1" and is_registered, and set
		// GCMRegistrar's registered-on-server flag.
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("1", settings.getString("userID", null));
		assertTrue(settings.getBoolean("is_registered", false));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// With is_registered now set, the same click opens HomeActivity instead of registering
		// again.
		activity.findViewById(R.id.btnLogin).performClick();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredLaunchOpensHomeOrTheNotifiedThread() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("is_registered", true).commit();

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A notification launch carries thread_id and post_title, and MainActivity passes the id
		// on under the key threadid.
		Intent notified = new Intent().putExtra("thread_id", 7L).putExtra("post_title", "Sums");
		MainActivity thread = Robolectric.buildActivity(MainActivity.class, notified).setup().get();
		Intent started = shadowOf(thread).getNextStartedActivity();
		assertEquals(PostDetailsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(7L, started.getLongExtra("threadid", 0));
	}
}
