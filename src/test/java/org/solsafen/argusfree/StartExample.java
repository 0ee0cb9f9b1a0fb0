/*
 * Prints, for the README, which screen follows a Google sign-in and the labels of its buttons.
 */
package org.solsafen.argusfree;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: signs in with a Google account and prints the screen that opens. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		// Only an account of type com.google lets LoginActivity go on to the main screen.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("walker@gmail.com", "com.google"));
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		// Building MainActivity from the intent LoginActivity started opens the same screen a user
		// would see.
		Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		printButtons(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first and prints every Button's text in layout order.
	 */
	private static void printButtons(View view) {
		if (view instanceof Button)
			System.out.println("  [" + ((Button) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printButtons(((ViewGroup) view).getChildAt(i));
	}
}
