/*
 * Lets the user pick a public itinerary near their current position and start navigation on it.
 * onCreate sets up the internal GPS sensor and starts a background task that polls for a non-zero
 * fix for up to 30 seconds. The task then passes that fix to the native search, and the names it
 * returns fill the list. Tapping a name downloads that itinerary through native code into
 * _gpxFileName and opens a choice dialog, where internal GPS or simulation starts
 * NavigationActivity with that file and device. The sensor is enabled in onResume and released in
 * onPause.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewItineraryActivityPublic extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "ARGUS_NI"; // LOG

	/**
	 * Static, so it is shared by every instance; each successful search replaces it with a fresh
	 * list that backs the list view's adapter.
	 */
	private static List<String> _listItineraries;
	
	private static final int FILE_SELECT_CODE = 1;
	
	private static final int REQUEST_CODE_RECOGNIZER = 1234;
    
    private List<Address> _addresses;
	/**
	 * Set by onItemClick from the native download and read by the dialog listener as the GPX
	 * extra, so navigation always uses the most recently downloaded itinerary.
	 */
	private String _gpxFileName;

	/**
	 * -1 means no device chosen and no navigation; any other value is a Sensors constant passed on
	 * to NavigationActivity.
	 */
	private int _selectedDevice = -1;
	private ProgressBar pBar;
	private TextView text;
	private ListView listview;
	private String lastFileNameSelected;
	private Button backButton;
	
	//Sensors values
	private Sensors _sensorManager = null;
	
	private String _extDir;
	/**
	 * Returns the itinerary names that become list rows; each name is later handed back unchanged
	 * to downloadItinerary.
	 */
	private static native String[] FindItineraries(String path, double dUTMx, double dUTMy, double dUTMx1, double dUTMy1);
	/**
	 * Returns the file name that is forwarded to NavigationActivity as the GPX extra.
	 */
	private static native String downloadItinerary(String path, String name);
   
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publicitinerary);
		 
		pBar = (ProgressBar)findViewById(R.id.progressBar1);
		text = (TextView) findViewById(R.id.textView1);
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listview = (ListView) findViewById(R.id.listView1);
		listview.setOnItemClickListener(this);
		
		// The search waits for a position from the internal GPS.
		if(_sensorManager == null){
            _sensorManager = new Sensors(this, Sensors.INTERNAL_GPS);
        }else{
        	_sensorManager.setActiveSensor(Sensors.INTERNAL_GPS);
        }
		
		// Started only after _sensorManager exists, because the task's field initializers call
		// getLastLocation() when the task object is built.
		new findLocation().execute();
	}
	
	@Override
    protected void onResume() {
        _sensorManager.enableSensors();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        _sensorManager.releaseSensors();
        super.onPause();
    }

    private class findLocation extends AsyncTask<String, Void, Boolean>{
    	/**
    	 * Read on the UI thread when the task is constructed; doInBackground keeps refreshing it
    	 * until a fix arrives.
    	 */
    	Location lastLocation = _sensorManager.getLastLocation();
    	long iniTime = System.currentTimeMillis();
    	long totalTime = 0;
    	/**
    	 * With a 500 ms sleep per pass, this allows about 60 polls before giving up.
    	 */
    	long timeOut = 30000; //30 seconds max waiting
    			    	
		@Override
		protected Boolean doInBackground(String... params) {
			
			// A fix of exactly (0, 0) counts as no fix; the loop ends as soon as either coordinate
			// is non-zero.
			while(lastLocation.getLatitude()==0 && lastLocation.getLongitude()==0){ 
				lastLocation = _sensorManager.getLastLocation();
				totalTime=System.currentTimeMillis()-iniTime;
				// A false result makes onPostExecute show the location_not_found message instead
				// of searching.
				if (totalTime>timeOut){
					return false;
				}
				Log.i(TAG, "location: "+lastLocation.getLatitude()+" "+lastLocation.getLongitude());
				try {
					Thread.sleep(500); //wait half a second
				} catch (InterruptedException e) {
					// Clears the interrupt flag so polling continues until a fix arrives or the
					// timeout passes.
					Thread.interrupted();
				}
			}
			return true;
			
		}
		
		@Override
		protected void onPreExecute() {
			// The progress bar is hidden again in onPostExecute on every outcome.
			pBar.setVisibility(View.VISIBLE);
			text.setText(getString(R.string.location_waiting));
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
			pBar.setVisibility(View.INVISIBLE);
			if(result){
				//Communicate with the native method
				String _itinerariesValuesArray[];
				String baseDir = FileManager._extDir; 
				// The same latitude and longitude are passed for both coordinate pairs; any search
				// area around that point is worked out by the native code.
				_itinerariesValuesArray = FindItineraries(baseDir, lastLocation.getLatitude(),
						lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude());
				// When the array is empty, the text view stays visible and now shows the
				// no-itineraries message.
				if (_itinerariesValuesArray.length>0){
					text.setVisibility(View.INVISIBLE); //hide textView
					
					// Copies the returned array into a new ArrayList rather than keeping the
					// fixed-size view that Arrays.asList returns.
					_listItineraries = new ArrayList<String>(Arrays.asList(_itinerariesValuesArray));
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(NewItineraryActivityPublic.this, 
							android.R.layout.simple_list_item_1, _listItineraries);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					listview.setAdapter(dataAdapter);
				} else {
					//No itineraries found
					text.setText(getString(R.string.location_no_itineraries));
				}
			} else {
				//location unavailable (timeout)
				text.setText(getString(R.string.location_not_found));
			}
        }

		@Override
        protected void onProgressUpdate(Void... values){
        }
		
	}
	
	/**
	 * Maps the dialog row index to a device; only rows 1 (internal GPS) and 2 (simulation) start
	 * navigation, and every other row leaves the selection at -1.
	 */
	DialogInterface.OnClickListener dialogInterfaceOnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) 
		{
			switch (item) 
			{
			case 0:
				Log.d(TAG, "dialogInterfaceOnClick Navigation");
				_selectedDevice = -1;
				break;
			case 1:
				Log.d(TAG, "dialogInterfaceOnClock Internal GPS");
				_selectedDevice = Sensors.INTERNAL_GPS;
				break;
			case 2:
				Log.d(TAG, "dialogInterfaceOnClick Simulation");
				_selectedDevice = Sensors.SIMULATED_GPS;
				break;
			case 3:
				Log.d(TAG, "dialogInterfaceOnClock Bluetooth GPS");
				_selectedDevice = -1;
				break;
			case 4:
				_selectedDevice = -1;
				break;
			default:
				Log.d(TAG, "dialogInterfaceOnClick DEFAULT PROBLEM: " + item);
				break;
			}

			if (_selectedDevice != -1)
			{
				Intent intent = new Intent(NewItineraryActivityPublic.this, NavigationActivity.class);
				intent.putExtra("org.solsafen.argusfree.gpx", _gpxFileName);
				intent.putExtra("org.solsafen.argusfree.selectedDevice", _selectedDevice);
				startActivity(intent);
				// Reset so the next choice starts again from no device.
				_selectedDevice = -1;
			}
		}
	};
	
	/**
	 * Row positions in R.array.array_select_itinerary are the item values that
	 * dialogInterfaceOnClick switches on.
	 */
	private Dialog createDialogSelectItinerary()
	{
		Log.d(TAG, "createDialogSelectItinerary");
		String[] deviceList = getResources().getStringArray(R.array.array_select_itinerary);
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_itinenary_dialog_title));
		DeviceListAdapter adapter = new DeviceListAdapter(this, android.R.layout.select_dialog_item, deviceList);
		builder.setAdapter(adapter, dialogInterfaceOnClick);
		return builder.create();
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.d(TAG, "Downloading selected route - NewItineraryActivity");
        String baseDir = FileManager._extDir;
        // The row item is one of the name strings returned by FindItineraries.
        String itineraryName = (String) listview.getItemAtPosition(position);
        Toast.makeText(getApplicationContext(),
                getString(R.string.newitinerary_downloadingroute) + " " + itineraryName,
                Toast.LENGTH_SHORT).show();
        // Runs on the calling UI thread, so the device dialog appears only after the download call
        // returns.
        _gpxFileName = downloadItinerary(baseDir, itineraryName);
        Log.d(TAG, "selecting Itinerary... - NewItineraryActivity");
        Log.d(TAG, "File auto loading: "+ _gpxFileName);
        createDialogSelectItinerary().show();
    }
           	
}
