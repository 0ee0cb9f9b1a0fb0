/*
 * Lets the user type or dictate a destination, turns it into coordinates with the platform
 * Geocoder, asks MapsRouteProvider for a GPX route from the current sensor location, and then
 * offers a dialog that starts NavigationActivity. onCreate wires the buttons and creates the
 * geocoder, the Sensors helper and the text-to-speech engine. The voice path goes from
 * recognizeButtonOnClick to onActivityResult, which fills the text field. The send path geocodes
 * that text, requests the route, and shows the dialog from the route callback;
 * dialogInterfaceOnClick then launches navigation. Sensors are enabled in onResume and released in
 * onPause.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewItineraryActivityDestination extends Activity implements TextToSpeech.OnInitListener {
	private EditText _newItineraryEditText;
	private Button _sendButton;
	private ImageButton _recognizeButton;
	private Button backButton;
	/**
	 * Holds -1 while no run mode is chosen; the dialog handler resets it to -1 after launching, so
	 * each dialog choice starts from that state.
	 */
	private int _selectedDevice = -1;
	private LocationManager _lm;
	private static final String TAG = "ARGUS_NI";
	private static final int REQUEST_CODE_RECOGNIZER = 1234;
	private static final int FILE_SELECT_CODE = 1;
    private Activity _activity;
    Geocoder _geoCoder;
    GeoPoint _lastGeoPointTo;
    private ProgressBar _pB;
    private TextToSpeech _tts;
	private static boolean _isInit = false;
	private Sensors _sensorManager = null;
	private Location _lastLocation = null;
	private List<Address> _addresses;
	/**
	 * Assigned only in the routeReady callback and read by dialogInterfaceOnClick when it builds
	 * the navigation intent.
	 */
	private String _gpxFileName;
	/**
	 * Checks run in a fixed order: sensor connected, then a usable fix, then non-empty text. Each
	 * failing check shows its own toast and stops there.
	 */
	View.OnClickListener sendButtonOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "sendButtonOnClick - NewItineraryActivity");
			if(_sensorManager.isConnected())
			{
				_lastLocation = _sensorManager.getLastLocation();
				// A fix with latitude or longitude exactly 0 counts as no position; (40.4, 0.0) is
				// rejected because both values must be nonzero.
				if((_lastLocation.getLatitude() != 0)&&(_lastLocation.getLongitude() != 0)) {
					if(_newItineraryEditText.getText().toString().isEmpty()) {
						Log.d(TAG, "Empty text");
				        Toast.makeText(getApplicationContext(), getText(R.string.inputselection_nodestination),
				                Toast.LENGTH_SHORT).show();
					}
					else {
						try {
					        Log.d(TAG, "Looking for direction - NewItineraryActivity");

					        // Asks for at most one match. A geocoder IOException is only printed
					        // in the catch below, with no toast to the user.
					        _addresses = _geoCoder.getFromLocationName(_newItineraryEditText.getText().toString(), 1);
				        	if((_addresses.size() > 0)&&(_lastLocation != null))
				        	{
			    				Log.d(TAG, "Address Valid - NewItineraryActivity");
						        Toast.makeText(getApplicationContext(), getText(R.string.newitinerary_calculatingroute),
						                Toast.LENGTH_SHORT).show();
						        // GeoPoint takes integer microdegrees; a latitude of 40.416775
						        // becomes 40416775, and the int cast drops any remaining fraction.
						        _lastGeoPointTo = new GeoPoint((int)(_addresses.get(0).getLatitude()*1E6),
												 (int)(_addresses.get(0).getLongitude()*1E6));
		    					final String baseDir = FileManager._extDir;
		    					Log.d(TAG, "Looking for a new itinerary... - NewItineraryActivity");
				    			// The output path is fixed, so each request overwrites the
				    			// previous route.gpx. The selection dialog appears only when the
				    			// provider calls routeReady.
				    			MapsRouteProvider routeProvider = new MapsRouteProvider(new MapsRouteProvider.RouteReadyEvent(){
								public void routeReady()
								{
									_gpxFileName = baseDir + "route.gpx";
									createDialogSelectItinerary().show();
								}});
				    			routeProvider.getRoute(_lastLocation , _lastGeoPointTo, baseDir+"route.gpx");
				        	}
				        	else
				        		Log.d(TAG, "sendButtonOnClick " + "Invalid address or current location null - newItineraryActivity");
					    } catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			    else
			    {
					Log.d(TAG, "Error creating new itinerary, user's position 0 - NewItineraryActivity");
			        Toast.makeText(getApplicationContext(), getText(R.string.inputselection_noposition),
			                Toast.LENGTH_SHORT).show();
			    }
			}
			else
			{
				Log.d(TAG, "Error creating new itinerary, Sensor is not connected - NewItineraryActivity");
		        Toast.makeText(getApplicationContext(), getText(R.string.inputselection_nosensor),
		                Toast.LENGTH_SHORT).show();
			}
		}
	};

	View.OnClickListener recognizeButtonOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "recognizeButtonOnClick  - NewItineraryActivity");
	        // The result returns to onActivityResult under REQUEST_CODE_RECOGNIZER.
	        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        // The recognizer language follows the current configuration locale, for example
	        // "es-ES".
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
	        		getBaseContext().getResources().getConfiguration().locale.toLanguageTag());
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
	                        getString(R.string.title_activity_display_message));
	        startActivityForResult(intent, REQUEST_CODE_RECOGNIZER);
		}
	};

	DialogInterface.OnClickListener  dialogInterfaceOnClick = new  DialogInterface.OnClickListener() {
		@Override
	    public void onClick(DialogInterface dialog, int item) {
	        // item is the tapped position in R.array.array_select_itinerary. Only positions 1 and
	        // 2 set a device, so only those two choices start navigation.
	        switch(item) {
	            case 0: // Navigation
	            	Log.d(TAG, "dialogInterfaceOnClick Navigation");
	            	_selectedDevice = -1;
	            	break;
	            case 1: // Internal GPS
	            	Log.d(TAG, "dialogInterfaceOnClock Internal GPS");
	            	_selectedDevice = Sensors.INTERNAL_GPS;
	        		break;
	            case 2: // Simulation
	            	Log.d(TAG, "dialogInterfaceOnClick Simulation");
	            	_selectedDevice = Sensors.SIMULATED_GPS;
	            	break;
	            case 3: // Bluetooth GPS
	            	Log.d(TAG, "dialogInterfaceOnClock Bluetooth GPS");
	        		_selectedDevice = -1;
	            	break;
	            case 4: // cancel
	            	_selectedDevice = -1;
	            	break;
	            default:
	            	Log.d(TAG, "dialogInterfaceOnClick DEFAULT PROBLEM: " + item);
	            	break;
	        }

        	// The GPX path and the chosen sensor constant are passed as extras under the
        	// package-prefixed keys.
        	if(_selectedDevice != -1)
        	{
        		Intent intent = new Intent(NewItineraryActivityDestination.this, NavigationActivity.class);
        		intent.putExtra("org.solsafen.argusfree.gpx", _gpxFileName);
        		intent.putExtra("org.solsafen.argusfree.selectedDevice", _selectedDevice);
        		startActivity(intent);
        		_selectedDevice = -1;
        	}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newitinerary2);
		
		_sendButton = (Button)findViewById(R.id.button_send_nia);
		_newItineraryEditText = (EditText)findViewById(R.id.edittext_goto_nia);
		_recognizeButton = (ImageButton) findViewById(R.id.button_recognize_nia);
		backButton = (Button) findViewById(R.id.back_button); 
		backButton.setOnClickListener(new View.OnClickListener() { 
		    @Override public void onClick(View view) { 
		        finish();
		    } 
		});
		_recognizeButton.setOnClickListener(recognizeButtonOnClick);
		_sendButton.setOnClickListener(sendButtonOnClick);
		// Place names are resolved with the device's default locale, both here and for dictated
		// text.
		_geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		// Starts at (0,0) until a typed destination geocodes successfully.
		_lastGeoPointTo = new GeoPoint(0,0);
		
		// The internal GPS is made the active sensor whether the helper is new or reused.
		if(_sensorManager == null)
			_sensorManager = new Sensors(this, Sensors.INTERNAL_GPS);
		else
			_sensorManager.setActiveSensor(Sensors.INTERNAL_GPS);
		 // The activity is its own init listener, so onInit receives the engine's status.
		 _tts = new TextToSpeech(this,this);
	
		// The voice button is disabled when no installed activity handles ACTION_RECOGNIZE_SPEECH,
		// so recognizeButtonOnClick cannot fire an intent with no handler.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	    if (activities.size() == 0)
	    	_recognizeButton.setEnabled(false);
	    else 
	    	_recognizeButton.setEnabled(true);
	}

	@Override
	protected void onResume() {
		 // Enabling here and releasing in onPause keeps the sensors active only while this screen
		 // is in the foreground.
		 _sensorManager.enableSensors();
	      super.onResume();
	}
	
	@Override
	  protected void onPause() {
		 _sensorManager.releaseSensors();
		 super.onPause();
	}

	@Override
	public void onInit(int status) {
	    if (status == TextToSpeech.SUCCESS) {
	        // Missing data and unsupported language are only logged; no user-facing feature here
	        // depends on the result.
	        int result = _tts.setLanguage(Locale.getDefault());
	        if (result == TextToSpeech.LANG_MISSING_DATA
	                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
	            Log.e("TTS", "This Language is not supported");
	        } else {
	            Log.d("TTS", "This Language is available to TextToSpeech - NewItineraryActivity");
	        }
	    } else {
	        Log.e("TTS", "Initilization Failed!");
	    }
	}

    @Override
    public void onDestroy() {
        // Don't forget to shutdown tts!
        if (_tts != null) {
            _tts.stop();
            _tts.shutdown();
        }
        super.onDestroy();
    }
	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        String address = "";
        Log.d(TAG, "onActivityResult - NewItineraryActivity");
        // Only the recognizer request is handled; any other request code goes straight to the
        // superclass.
        switch (requestCode) {
            case REQUEST_CODE_RECOGNIZER:
            {
            	if (resultCode == Activity.RESULT_OK) {
            		Log.d(TAG, "onActivityResult REQUEST_CODE_RECOGNIZER and RESULT_OK - NewItineraryActivity");
	                ArrayList<String> matches = data
	                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	                	List<Address> listOfAddresses;
						try {
							listOfAddresses = _geoCoder.getFromLocationName(matches.get(0), 1);
							if(listOfAddresses.size() > 0) 
							{ 
								Address ad = listOfAddresses.get(0); 
								address = ad.getAddressLine(0)+" "+ad.getLocality();  
								_newItineraryEditText.setText(address);
							} 
							else
								Log.d(TAG, "Invalid address");
						} catch (IOException e) {
							e.printStackTrace();
						}
            	}
	            break;
            }
		}
	    super.onActivityResult(requestCode, resultCode, data);
	}

	// creates a Dialog listing the ways to run the itinerary
 	private Dialog createDialogSelectItinerary() {
 		Log.d(TAG, "createDialogSelectItinerary");
         // The order of this string array fixes the positions that dialogInterfaceOnClick switches
         // on.
         String[] itineraryMethods = getResources().getStringArray(R.array.array_select_itinerary);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(getString(R.string.select_itinenary_dialog_title));
         DeviceListAdapter adapter = new DeviceListAdapter(this,	android.R.layout.select_dialog_item, itineraryMethods);
         builder.setAdapter(adapter, dialogInterfaceOnClick);
         return builder.create();
     }

 		private static native String newItinerary( String destination,
 				double latitude, double longitude, int sensor, int mode);
}
