/*
 * Shows the audio preferences held in native code and writes changes back at once. onCreate reads
 * each current value through the native getters and maps it to a spinner position or toggle state.
 * Every spinner selection or toggle click then calls saveOptions. saveOptions maps every control
 * back to a value and sends all of them in one native call, so the on-screen controls decide
 * everything that is stored.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

public class PreferencesActivity extends Activity {

	private static final String TAG = "ARGUS_PREFERENCES";
	
	private Button buttonSave;
	ArrayAdapter<CharSequence> adapter;
	Spinner spinnerTypeSound, spinnerRingSpinner, spinnerSoundRate, spinnerAngularResolution;
	ToggleButton toggleSoundRate;
	/**
	 * A sound's position in this list is used as its spinner position both when loading and when
	 * saving, so the order must follow the rows of type_of_sound_array.
	 */
	List<String> sounds = Arrays.asList("BELL", "BONGO", "CHIMES", "MARIMBA", "SNAP");
	private Button backButton;
	
	/**
	 * Attached only to the toggle, so each toggle click saves immediately.
	 */
	View.OnClickListener buttonSaveOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			saveOptions();
		}
	};
	
	AdapterView.OnItemSelectedListener selectionChangedOnClick = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			saveOptions();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);
		
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		spinnerTypeSound = (Spinner) findViewById(R.id.typeSoundSpinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.type_of_sound_array, 		
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTypeSound.setAdapter(adapter);
		
		String soundType =  getCurrentBinauralMapID();
		// indexOf gives -1 when the native sound id is not in the list.
		spinnerTypeSound.setSelection(sounds.indexOf(soundType));
		
		spinnerRingSpinner = (Spinner) findViewById(R.id.binRingSpinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.binaural_ring_array, 		
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRingSpinner.setAdapter(adapter);
		
		int binRing = getCurrentBinauralRing();
		// The native ring value is 1-based and the spinner is 0-based, for example ring 3 selects
		// position 2, and saveOptions adds the 1 back.
		spinnerRingSpinner.setSelection(binRing - 1);
		
		toggleSoundRate = (ToggleButton)findViewById(R.id.pitch_button);
		toggleSoundRate.setOnClickListener(buttonSaveOnClick);
		
		toggleSoundRate.setChecked(getVariableSoundRate());
		
		spinnerSoundRate = (Spinner) findViewById(R.id.sound_rate_seek);
		adapter = ArrayAdapter.createFromResource(this, R.array.sound_rate_array, 		
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSoundRate.setAdapter(adapter);
		
		int rate = getCurrentSoundRate();
		
		// Buckets the stored rate: 200 selects position 2, 1500 selects position 1, and 3000
		// selects position 0. Saving maps these positions back to 200, 1000 and 3000, so a stored
		// 1500 becomes 1000 after the next save.
		if (rate < 1000)
			spinnerSoundRate.setSelection(2);
		else if (rate < 2000) // aprox 1000
			spinnerSoundRate.setSelection(1);
		else
			spinnerSoundRate.setSelection(0);
		
		spinnerAngularResolution = (Spinner) findViewById(R.id.angular_resolution_seek);
		adapter = ArrayAdapter.createFromResource(this, R.array.angular_resolution, 		
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAngularResolution.setAdapter(adapter);
		// Resolutions up to 15 show as position 0 and anything above as position 1; saving writes
		// them back as 15 and 30.
		if (getCurrentMapResolution() <= 15 ) spinnerAngularResolution.setSelection(0);		
		else spinnerAngularResolution.setSelection(1);
		
		// Registered once every spinner shows its stored value, so that none saves a half-set screen.
		spinnerTypeSound.setOnItemSelectedListener(selectionChangedOnClick);
		spinnerRingSpinner.setOnItemSelectedListener(selectionChangedOnClick);
		spinnerSoundRate.setOnItemSelectedListener(selectionChangedOnClick);
		spinnerAngularResolution.setOnItemSelectedListener(selectionChangedOnClick);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.preferences, menu);
		return true;
	}
	
	static native void savePreferences(int ring, int resolution, int distance, boolean varSoundRate, 
			int soundRate, String soundType);
	static native String getCurrentBinauralMapID();
	static native int getCurrentBinauralRing();
	static native int getCurrentSoundRate();
	static native boolean getVariableSoundRate();
	static native int getCurrentMapResolution();
	
	/**
	 * Reads every control on each call, whichever one triggered it, and sends the full set
	 * together.
	 */
	void saveOptions()
	{
		Log.d(TAG, "buttonSaveOnClick");
		
		int typeSoundIndex = spinnerTypeSound.getSelectedItemPosition();
		int typeRingIndex = spinnerRingSpinner.getSelectedItemPosition();
		int soundRateIndex = spinnerSoundRate.getSelectedItemPosition();
		// A selected position outside the five entries would make get throw
		// IndexOutOfBoundsException.
		String typeSoundValue = sounds.get(typeSoundIndex);
		
		
		int angularResolutionIndex = spinnerAngularResolution.getSelectedItemPosition();
		int angularResolutionValue = 0 ;
				
				
		boolean soundRateToggle = toggleSoundRate.isChecked();
		
		// An index other than 0, 1 or 2 leaves the rate at 0.
		int soundRateValue = 0;
		if (soundRateIndex == 0) soundRateValue = 3000; //Slide 3s
		if (soundRateIndex == 1) soundRateValue = 1000; //Slide 1s
		if (soundRateIndex == 2) soundRateValue = 200;	 //Slide 0.2s
		
		if (angularResolutionIndex == 0) angularResolutionValue = 15; //Fine 15º
		else angularResolutionValue = 30; //Coarse 30º
		
		
		int ringValue = typeRingIndex + 1; //ring index + 1
		Log.i(TAG, "savePrefs: "  + typeSoundValue);
		
		// The distance argument is always sent as 0.
		savePreferences(ringValue, angularResolutionValue, 0, soundRateToggle, soundRateValue, typeSoundValue);
		
	
	}
}
