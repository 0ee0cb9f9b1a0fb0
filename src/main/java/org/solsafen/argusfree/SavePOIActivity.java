/*
 * Lets the user save a point of interest: they name it, pick a category and a type, and the point
 * is passed with the coordinates from the launching intent to the native AddUserPoint. At startup,
 * the native ListCategories supplies category records. These are parsed into lookup tables and two
 * parallel lists, and the lists fill the category spinner. Picking a category moves the type
 * spinner to that category's type. Speech recognition can fill the name field, and its result
 * arrives through onActivityResult under REQUEST_CODE_RECOGNIZER.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class SavePOIActivity extends Activity {
	private final static String LOGTAG = "ARGUS_SAVEPOI";

	private Spinner spinnerPOIType;
	private Spinner spinnerPOICategory;
	private Button buttonSave;
	private ImageButton recognizeButton;
	private EditText poiNameText;
	private Button backButton;
	
	/**
	 * Both tables are keyed by the English category name: categoryTable gives the category id and
	 * typeTable gives the type index, each stored as a string.
	 */
	private Hashtable<String, String> categoryTable;
	private Hashtable<String, String> typeTable;
	/**
	 * The two lists stay index-aligned, so a spinner position in nameOfCategories finds its
	 * English key at the same position in nameOfCategoriesAux.
	 */
	private List<String> nameOfCategories;
	private List<String> nameOfCategoriesAux;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_savepoi);

		buttonSave = (Button) findViewById(R.id.button1);
		spinnerPOIType = (Spinner) findViewById(R.id.poiTypeSpinner);
		spinnerPOICategory = (Spinner) findViewById(R.id.poiCategorySpinner);
		poiNameText = (EditText) findViewById(R.id.editText1);
		recognizeButton = (ImageButton) findViewById(R.id.button_recognize_poiname);
		backButton = (Button) findViewById(R.id.back_button);
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});


		// The adapter is built before the categories load, but it is attached only if the load
		// succeeds.
		ArrayAdapter<CharSequence> mAdapter = ArrayAdapter
				.createFromResource(this, R.array.category_type_array,
						android.R.layout.simple_spinner_item);
		
		// On failure, finish() only schedules the close; onCreate still returns normally, and no
		// listeners are attached because they are set only in the else branch.
		boolean response = getCategoriesFromWebService();
		if (response == false) {
			Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {

			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinnerPOIType.setAdapter(mAdapter);
			spinnerPOIType.setSelection(0);

			buttonSave.setOnClickListener(buttonSaveOnClick);
			spinnerPOIType.setOnItemSelectedListener(selectionChangedOnClick);
			spinnerPOICategory
					.setOnItemSelectedListener(selectionChangedOnClick);
			recognizeButton.setOnClickListener(recognizeButtonOnClick);

			// Check to see if a recognition activity is present
			PackageManager pm = getPackageManager();
			// If no activity handles the speech intent, the button is disabled, because
			// startActivityForResult would otherwise throw ActivityNotFoundException.
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() == 0) {
				recognizeButton.setEnabled(false);

			} else {
				recognizeButton.setEnabled(true);

			}
		}

    }
	
	OnClickListener recognizeButtonOnClick = new OnClickListener() {
        @Override
        public void onClick( View v ) {
        	Log.d(LOGTAG,"recognizeButtonOnClick  - NewItineraryActivity");      	

            Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
            // Asks the recognizer to use the device locale as a BCP 47 tag, such as "de-DE".
            intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, getBaseContext().getResources().getConfiguration().locale.toLanguageTag());
            intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
            // Display an hint to the user about what he should say.
            intent.putExtra( RecognizerIntent.EXTRA_PROMPT, getString(R.string.title_activity_display_message) );
            
            // The request code lets onActivityResult tell this result apart from any others.
            startActivityForResult(intent, REQUEST_CODE_RECOGNIZER);
        }
	};
	
    OnClickListener buttonSaveOnClick = new OnClickListener() {
        @Override
        public void onClick( View v ) {
        	uploadPOI();
        }
	};
	
	private void uploadPOI() {

    	String poiname;
    	poiname = poiNameText.getText().toString();
    	// An empty name only shows a dialog whose button does nothing, so the activity stays open
    	// and nothing is uploaded.
    	if (poiname.isEmpty()) {
    		
    		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(getString(R.string.poi_name_alert_title));
			alertDialog.setMessage(getString(R.string.poi_name_alert_text));
			alertDialog.setButton(getString(R.string.poi_name_alert_ok_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			alertDialog.show();
    		
    	} else {
	    	int catId;
	    	// INVALID_ROW_ID means no row is selected, for example when every category was
	    	// filtered out; -99 is then sent as the category id.
	    	if(spinnerPOICategory.getSelectedItemId() == AdapterView.INVALID_ROW_ID) {
	    		catId = -99;
	    	} else {
	    		// The position is used as an index into nameOfCategoriesAux, which relies on the
	    		// alignment of the two lists; a non-numeric id would make Integer.valueOf throw
	    		// NumberFormatException.
	    		int selectedCategoryId = spinnerPOICategory.getSelectedItemPosition();
		    	String poicategory = nameOfCategoriesAux.get(selectedCategoryId);
		    	catId = Integer.valueOf(categoryTable.get(poicategory));
	    	}
	    	
	    	// The type is the spinner position, that is, an index into
	    	// R.array.category_type_array.
	    	int poiType = spinnerPOIType.getSelectedItemPosition();
	    	
	    	
	    	Intent intent = getIntent();
	    	// If the launching intent lacks these extras, -1 is sent for each coordinate.
	    	double longitude = intent.getDoubleExtra("longitude",	-1);
	    	double latitude = intent.getDoubleExtra("latitude", -1);
	    	
	    	AddUserPoint(poiname,  catId,  poiType,  latitude,  longitude);
	    	Log.i(LOGTAG, "upload: "+poiname+" - "+catId+" - "+poiType+" - "+latitude+" - "+longitude);
	    	
	    	// AddUserPoint returns nothing, so the saved toast and finish() follow every non-empty
	    	// upload.
	    	Toast.makeText(getApplicationContext(), getString(R.string.poi_saved), Toast.LENGTH_SHORT).show();
	    	finish();
    	}
    }
	
	private boolean getCategoriesFromWebService() {

		Locale current = getResources().getConfiguration().locale;
		String lan = current.getLanguage();
		Log.i(LOGTAG, "current lang: " + lan);

		// A null result from the native call is the only failure signal; the method then returns
		// false.
		String[] _categoriesValuesArray = ListCategories();
		if (_categoriesValuesArray != null) {

			categoryTable = new Hashtable<String, String>();
			typeTable = new Hashtable<String, String>();
			//it contains the displayed names: spanish, german or english depending on the language
			nameOfCategories = new ArrayList<String>();
			//it contains the english names that correspond to the category id 
			nameOfCategoriesAux = new ArrayList<String>();
			for (int i = 0; i < _categoriesValuesArray.length; i++) {

				String temp = _categoriesValuesArray[i];
				Log.i(LOGTAG, "originala: " + temp);
				Log.i(LOGTAG, "normalizatua: " + temp);

				// Each record needs at least five "_9999_"-separated fields: name, id, type,
				// Spanish label, German label. For example,
				// "Park_9999_12_9999_0_9999_Parque_9999_Park" gives name "Park", id "12" and type
				// "0". Fewer fields throw ArrayIndexOutOfBoundsException.
				String[] pieces = temp.split("_9999_");
				String categoryName = pieces[0];
				String categoryId = pieces[1];
				String poiType = pieces[2];
				String descriptionES = pieces[3];
				Log.i(LOGTAG, categoryName);
				Log.i(LOGTAG, descriptionES);
				String descriptionDE = pieces[4];
				Log.i(LOGTAG, descriptionDE);

				// Records of type "3" are skipped entirely, so they are neither offered nor found
				// in the tables.
				if (!poiType.equals("3")) {
					// A repeated category name overwrites the table entries but still adds another
					// entry to both lists.
					categoryTable.put(categoryName, categoryId);
					typeTable.put(categoryName, poiType);
					nameOfCategoriesAux.add(categoryName);

					// Any language other than Spanish or German falls back to the English category
					// name.
					if (lan.equals("es"))
						nameOfCategories.add(descriptionES);
					else if (lan.equals("de"))
						nameOfCategories.add(descriptionDE);
					else
						nameOfCategories.add(categoryName);
				}
			}

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, nameOfCategories);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// attaching data adapter to spinner
			spinnerPOICategory.setAdapter(dataAdapter);

			return true;

		} else
			return false;

	}
	
	AdapterView.OnItemSelectedListener selectionChangedOnClick = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> v, View view,
				int position, long id) {
			// Only the category spinner drives updates; changing the type spinner by hand leaves
			// the category alone.
			if (v.equals(spinnerPOICategory)) {
				updateTypeFromCategory();
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}

		
	};

	private void updateTypeFromCategory() {

		int selectedCategoryId = spinnerPOICategory.getSelectedItemPosition();
		String selectedCategory = nameOfCategoriesAux.get(selectedCategoryId);
		String poiType = typeTable.get(selectedCategory);

		// The stored type string becomes the type spinner position; for example, "2" selects the
		// third entry of the type array.
		int typeIndex = Integer.valueOf(poiType);

		spinnerPOIType.setSelection(typeIndex);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult - SavePOIActivity");

		switch (requestCode) {
		case REQUEST_CODE_RECOGNIZER:

			if (resultCode == Activity.RESULT_OK) {
				Log.d(LOGTAG, "onActivityResult REQUEST_CODE_RECOGNIZER and RESULT_OK - SavePOIActivity");
				
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The first entry is the recognizer's top match, and it replaces whatever name was
				// typed.
				poiNameText.setText(matches.get(0));
			} 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Receives the trimmed name, the category id (or -99), the type position and the coordinates
	 * exactly as uploadPOI collected them.
	 */
	static native void AddUserPoint(String poiName, int categoryId,
			int poiType, double latitude, double longitude);

	/**
	 * Each returned string is one "_9999_"-separated category record.
	 */
	static native String[] ListCategories();

	/**
	 * Must match the case label in onActivityResult for recognized speech to reach the name field.
	 */
	private static final int REQUEST_CODE_RECOGNIZER = 1234;

}
