/*
 * Lists itineraries returned by the native ListMyItineraries call, downloads the tapped one with
 * the native downloadItinerary into FileManager's external directory, and then offers a run-mode
 * dialog. onCreate fills the ListView through getItinerariesFromWebService. onItemClick downloads
 * the file, stores its path in _gpxFileName and shows the dialog. dialogInterfaceOnClick starts
 * NavigationActivity with that path and the chosen sensor only for internal or simulated GPS.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewItineraryActivityExisting extends Activity implements AdapterView.OnItemClickListener{
	private Button backButton;
	/**
	 * Holds -1 while no run mode is chosen and is reset to -1 after a launch.
	 */
	private int _selectedDevice = -1;
	private static final String TAG = "ARGUS_NI";
	private static final int REQUEST_CODE_RECOGNIZER = 1234;
	private ListView listview;
	private String _gpxFileName;
	private String _extDir;
	private Sensors _sensorManager = null;
	private List<Address> _addresses;
	/**
	 * Static, so the list is shared by all instances of this screen and replaced each time the
	 * list loads.
	 */
	private static List<String> _listItineraries;
	private String lastFileNameSelected;
	private static final int FILE_SELECT_CODE = 1;
	
	DialogInterface.OnClickListener  dialogInterfaceOnClick = new  DialogInterface.OnClickListener() {
		@Override
	    public void onClick(DialogInterface dialog, int item) {
	        // item is the position in R.array.array_select_itinerary; only positions 1 and 2 lead
	        // to navigation.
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

        	if(_selectedDevice != -1)
        	{
        		// Finishing before the start removes this list from the back stack, so leaving
        		// navigation does not return here.
        		finish();
        		Intent intent = new Intent(NewItineraryActivityExisting.this, NavigationActivity.class);
        		intent.putExtra("org.solsafen.argusfree.gpx", _gpxFileName);
        		intent.putExtra("org.solsafen.argusfree.selectedDevice", _selectedDevice);
				NewItineraryActivityExisting.this.startActivity(intent);
        		_selectedDevice = -1;
        	}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_newitinerary_list);

		backButton = (Button) findViewById(R.id.back_button); 
		backButton.setOnClickListener(new View.OnClickListener() { 
		    @Override public void onClick(View view) { 
		        finish();
		    } 
		});

		listview = (ListView) findViewById(R.id.listView1);
		listview.setOnItemClickListener(this);
		
		getItinerariesFromWebService();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	  protected void onPause() {
		 super.onPause();
	}

	private void getItinerariesFromWebService() {
       	String[] _itinerariesValuesArray = ListMyItineraries();
       
       	// A null array from the native call counts as failure: a toast is shown and the list keeps
       	// no adapter.
       	if(_itinerariesValuesArray == null)
	    	Toast.makeText(getApplicationContext(), "error",
		    	        Toast.LENGTH_SHORT).show(); 
       	else 
       	{
       		// The array is copied into an ArrayList, which backs the adapter shown in the
       		// ListView.
       		_listItineraries = new ArrayList<String>(Arrays.asList(_itinerariesValuesArray)); 
    	final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
    			 android.R.layout.simple_list_item_1 , _listItineraries);
    	dataAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
    	listview.setAdapter(dataAdapter);
       	}
	}
	// creates a Dialog listing the ways to run the itinerary
 	private Dialog createDialogSelectItinerary()
 	{
 		Log.d(TAG, "createDialogSelectItinerary");
 		String[] itineraryMethods = getResources().getStringArray(R.array.array_select_itinerary);
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		builder.setTitle(getString(R.string.select_itinenary_dialog_title));
 		DeviceListAdapter adapter = new DeviceListAdapter(this,	android.R.layout.select_dialog_item, itineraryMethods);
 		builder.setAdapter(adapter, dialogInterfaceOnClick);
 		return builder.create();
 	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Log.d(TAG, "Downloading selected route - NewItineraryActivity");
		final String baseDir = FileManager._extDir;

		// The adapter holds plain strings, so the clicked row's text is the itinerary name passed
		// to the download.
		final String selectedItem = (String) listview.getItemAtPosition(position);

		Toast.makeText(getApplicationContext(),
				getString(R.string.newitinerary_downloadingroute) + " " + selectedItem,
                Toast.LENGTH_SHORT).show();
		
		// The dialog is shown only after this call returns, and its return value becomes the GPX
		// path handed to NavigationActivity.
		_gpxFileName = downloadItinerary(baseDir, selectedItem);
		Log.d(TAG, "selecting Itinerary... - NewItineraryActivity");
		Log.d(TAG, "File auto loading: " + _gpxFileName);
		createDialogSelectItinerary().show();
	}
	private static native String[] ListMyItineraries();
	private static native String downloadItinerary(String baseDir, String FileNameValue);
}
