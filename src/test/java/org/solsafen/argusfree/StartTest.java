/*
 * Robolectric tests of sign-in through LoginActivity, of the main menu's buttons and menu item,
 * and of the disclaimer's sections and licence texts. startedBy reads the next activity a screen
 * started, which the tests compare with the expected class names.
 */
package org.solsafen.argusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, the main menu and the disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Takes the next started intent off the activity's queue, so each call sees a different start;
	 * it returns null when nothing was started.
	 */
	static String startedBy(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class).create().get();
	}

	/**
	 * Writes the same preferences file and keys that ServerTest.signIn uses.
	 */
	private void storeCredentials(String user, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("ArgusPreferencesFile", Context.MODE_PRIVATE).edit()
				.putBoolean("hasCredentials", true).putString("user", user).putString("password", password).commit();
	}

	@Test
	public void signsInWithTheGoogleAccountOrStoredCredentials() {
		String user = "walker" + System.nanoTime() + "@gmail.com";
		Application app = RuntimeEnvironment.getApplication();
		// The non-Google account is ignored; only the com.google account is used for sign-in.
		shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.org", "com.example"));
		shadowOf(AccountManager.get(app)).addAccount(new Account(user, "com.google"));

		LoginActivity first = login(); // a new user is registered with a password of its own, and it is kept
		assertEquals(MainActivity.class.getName(), startedBy(first));
		assertTrue(first.isFinishing());
		// A second sign-in with the same account succeeds, which shows that the password chosen at
		// registration was kept.
		assertEquals(MainActivity.class.getName(), startedBy(login()));

		storeCredentials(user, user); // stored credentials win; the account address is no password
		LoginActivity refused = login();
		// The stored password does not match the one registered above, so sign-in fails and no
		// screen is started.
		assertEquals("Error registering user!!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, startedBy(refused));
	}

	@Test
	public void withoutGoogleAccountToastsAndFinishes() {
		// With no Google account registered, the screen shows a toast and closes itself.
		LoginActivity activity = login();
		assertEquals("You need a google account to run Argus!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainMenuOpensItsScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.new_itinerary_button).performClick();
		assertEquals(InputSelectionActivity.class.getName(), startedBy(main));
		main.findViewById(R.id.binaural_map_preferences_button).performClick();
		assertEquals(PreferencesActivity.class.getName(), startedBy(main));
		// The disclaimer is reached through the options menu, not a button.
		shadowOf(main).clickMenuItem(R.id.action_disclaimer);
		assertEquals(DisclaimerActivity.class.getName(), startedBy(main));
		main.findViewById(R.id.exit_button).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void disclaimerShowsSixSectionsAndTheLicences() {
		DisclaimerActivity activity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListViewContact);
		assertEquals(6, list.getExpandableListAdapter().getGroupCount());
		// Group 3's first child holds the licence texts; it is built from the adapter without
		// expanding the list.
		View licences = list.getExpandableListAdapter().getChildView(3, 0, true, null, list);
		String libxml = ((TextView) licences.findViewById(R.id.libxml_license)).getText().toString();
		String lgpl = ((TextView) licences.findViewById(R.id.lgpl_license)).getText().toString();
		assertTrue(libxml, libxml.contains("Daniel Veillard") && libxml.contains("Permission is hereby granted"));
		assertTrue(lgpl, lgpl.contains("GNU Library General Public License"));
	}
}
