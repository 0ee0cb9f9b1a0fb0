/*
 * Start screen with three buttons and an options menu: one button opens input selection for a new
 * itinerary, one opens the preferences screen and one finishes this activity, while the menu's
 * disclaimer item opens the disclaimer screen.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity implements View.OnClickListener {
	private Button newItineraryButton;
	private Button preferencesButton;
	private Button exitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		newItineraryButton = (Button) findViewById(R.id.new_itinerary_button);
		preferencesButton = (Button) findViewById(R.id.binaural_map_preferences_button);
		exitButton = (Button) findViewById(R.id.exit_button);
		newItineraryButton.setOnClickListener(this);
		preferencesButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by comparing the clicked view with the references kept in
		// onCreate; a click from any other view does nothing.
		if (v.equals(newItineraryButton)) {
			startActivity(new Intent(this, InputSelectionActivity.class));
		} else if (v.equals(preferencesButton)) {
			startActivity(new Intent(this, PreferencesActivity.class));
		} else if (v.equals(exitButton)) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_disclaimer) {
			startActivity(new Intent(this, DisclaimerActivity.class));
			return true;
		}
		// Other items go to the platform's default handling.
		return super.onOptionsItemSelected(item);
	}
}
