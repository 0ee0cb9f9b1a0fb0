/*
 * Routes clicks from four buttons: two open itinerary setup screens, one opens public itineraries,
 * and one lets the user pick an XML file. A picked file becomes a local path in _gpxFileName,
 * either directly or by copying it, and then a dialog asks how to use it. Only two of the dialog's
 * choices start navigation, passing that path and a Sensors constant as intent extras.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputSelectionActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ARGUS_INPUT_SELECTION";
	private Button existingItineraryButton;
	private Button destinationButton;
	private Button loadItinerary;
	private Button publicItineraries;
	/**
	 * Holds the Sensors constant chosen in the dialog; -1 means no navigation is started, and it
	 * is set back to -1 after each launch.
	 */
	private int _selectedDevice = -1; 
	private String _gpxFileName;
	
	private Button backButton;
	
	private String lastFileNameSelected;
	/**
	 * Request code that onActivityResult matches to recognise the file chooser's reply.
	 */
	private static final int FILE_SELECT_CODE = 1;
	
	private String _extDir;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputselection);
		existingItineraryButton = (Button)findViewById(R.id.is_existingroute);
		destinationButton = (Button)findViewById(R.id.is_selectdestination);
		loadItinerary = (Button)findViewById(R.id.select_an_itinerary_button);
		publicItineraries = (Button)findViewById(R.id.select_public_route);
		
		existingItineraryButton.setOnClickListener(this);
		destinationButton.setOnClickListener(this);
		loadItinerary.setOnClickListener(this);
		publicItineraries.setOnClickListener(this);
		
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();	
			}
			
		});
		
	}

	@Override
	public void onClick(View v){
		
		if (v.equals(existingItineraryButton)){
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// activeNetwork is null when there is no network, so it is checked first; a network
			// that is still connecting counts as connected.
			boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			if(isConnected){		
				Intent i = new Intent(this, NewItineraryActivityExisting.class);
				startActivity(i);
			}else{
				Toast.makeText(getApplicationContext(), "No internet connectivity", Toast.LENGTH_LONG).show();
			}
		}else if(v.equals(destinationButton)){
			Intent i = new Intent(this, NewItineraryActivityDestination.class);
			startActivity(i);
		}else if(v.equals(loadItinerary)){
			// The chooser is launched before _extDir is set, and _extDir is only assigned when
			// external storage is mounted, so it may stay null.
			showFileChooser();
			
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state))
				_extDir=FileManager._extDir;
		}else if(v.equals(publicItineraries)){
			Intent i = new Intent(this,
					NewItineraryActivityPublic.class);
			startActivity(i);
		}
	}
	
	/**
	 * Method to launch a FileChooser activity for choosing an XML file
	 * 
	 */
	private void showFileChooser() {
		  Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		  // Only documents typed as text/xml are offered, and CATEGORY_OPENABLE limits them to
		  // ones that can be opened as streams.
		  intent.setType("text/xml");
		  intent.addCategory(Intent.CATEGORY_OPENABLE);
		  
		  try {
			  startActivityForResult(
			  Intent.createChooser(intent, getString(R.string.filechooser_title)),
			  FILE_SELECT_CODE);
		  } catch (ActivityNotFoundException ex) {
			  Toast.makeText(this, getString(R.string.no_file_manager),
			  Toast.LENGTH_SHORT).show();
		  }
	 }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case FILE_SELECT_CODE:
				if (resultCode == RESULT_OK) {
					// Get the Uri of the selected file 
					Uri uri = data.getData();
					lastFileNameSelected = uri.toString(); 
					Log.d(TAG, "File Uri: " + lastFileNameSelected);
					try {
						// the engine loads a path
						_gpxFileName = "file".equals(uri.getScheme()) ? uri.getPath() : copyToFile(uri);
						Dialog d = createDialogSelectItinerary();
						d.show();
					} catch (IOException e) {
						Toast.makeText(getApplicationContext(), getString(R.string.file_loading_error), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.file_loading_error), Toast.LENGTH_SHORT).show();
				} 
			break;
		}
	// super is called for every request code, including ones this switch ignores.
	super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Copies a chosen document that is not a plain file to chosen.gpx in the app's folder.
	 */
	private String copyToFile(Uri uri) throws IOException {
		// The copy always goes to the same name, so each new choice overwrites the previous copy.
		String path = FileManager._extDir + "chosen.gpx";
		FileManager.createDir(FileManager._extDir);
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(path);
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at the end of the stream, which ends the loop; each pass moves up to
		// 8192 bytes.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		out.close();
		return path;
	}

	/**
	 * Creates the dialog that asks how the selected itinerary is to be used.
	 * 
	 */
	private Dialog createDialogSelectItinerary(){
		Log.d(TAG, "createDialogSelectItinerary");
		String[] items = getResources().getStringArray(
				R.array.array_select_itinerary);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DeviceListAdapter adapter = new DeviceListAdapter(this,
				android.R.layout.select_dialog_item, items);
		// The listener below receives the index of the tapped item in array_select_itinerary.
		builder.setAdapter(adapter, dialogInterfaceOnClick);
		builder.setTitle(getString(R.string.select_itinenary_dialog_title));
		return builder.create();
	}
	
	DialogInterface.OnClickListener dialogInterfaceOnClick = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int item){
		// Only items 1 and 2 map to a device; items 0, 3 and 4 keep -1, so tapping them launches
		// nothing.
		switch(item){
			case 0:
				Log.d(TAG, "dialogInterfaceOnClick Navigation");
				_selectedDevice = -1;
				break;
			case 1:// - Internal GPS
				Log.d(TAG, "dialogInterfaceOnClock Internal GPS");
				_selectedDevice = Sensors.INTERNAL_GPS;
				break;
			case 2:// - Simulation
				Log.d(TAG, "dialogInterfaceOnClick Simulation");
				_selectedDevice = Sensors.SIMULATED_GPS;
				break;
			case 3:// - Bluetooth GPS
				Log.d(TAG, "dialogInterfaceOnClock Bluetooth GPS");
				_selectedDevice = -1;
				break;
			case 4:
				_selectedDevice = -1;
				break;
			default:
				// An unknown index leaves _selectedDevice as it was, which is -1 after any earlier
				// launch.
				Log.d(TAG, "dialogInterfaceOnClick DEFAULT PROBLEM: "+item);
		}
		if(_selectedDevice != -1){
			Intent intent = new Intent(InputSelectionActivity.this, NavigationActivity.class);
			intent.putExtra("org.solsafen.argusfree.gpx",_gpxFileName);
			intent.putExtra("org.solsafen.argusfree.selectedDevice",_selectedDevice);
			InputSelectionActivity.this.startActivity(intent);
			// Resetting here means the default case can never launch again with this device.
			_selectedDevice = -1;
		}
		}
	};
			
}
