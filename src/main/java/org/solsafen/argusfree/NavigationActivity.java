/*
 * Loads a route file into a native navigation engine, draws the route, POIs and the user's
 * position on a rotatable satellite map, and guides the user while resumed. resume() starts a 100
 * ms timer whose ticks run on the UI thread: they read the engine's risk level, feed GPS sentences
 * and heading to the engine, recenter and rotate the map, launch binaural audio cues and vibrate
 * on alerts. pause() undoes that work, and a non-null _refreshLoop marks the running state. The
 * options dialog and the back-press save flow pause first and resume or finish from their dialog
 * buttons. A recorded track can be written as GPX and uploaded.
 */
package org.solsafen.argusfree;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends MapActivity {
	private static final String TAG = "NavigationActivity";
	static {
		// Loaded in the static initializer so the native methods below can be resolved before
		// onCreate calls initEngine.
		System.loadLibrary("nmea");
		System.loadLibrary("argusEngine");
	}

	// JNI methods
	private static native boolean initEngine(String gpx, String dir, Object cls);
	/**
	 * Receives a whole percentage from mBatInfoReceiver.
	 */
	private static native void setBatteryLevel(int level);
	private static native String getCurrentRisk();
	private static native String getCurrentRiskCode();
	private static native void overrideAlarm();
	private static native String recordTrack();
	private static native void uploadItinerary(String gpxfile, String name, String description);
	private static native void AddUserPoint(String poi_name, int poi_category, int poi_customcategory, double latitude, double longitude);
	/**
	 * Flat array of alternating latitude and longitude in microdegrees. showMap reads the first
	 * pair as the origin and steps through the rest by two.
	 */
	private static native int[] getRoute();
	/**
	 * Same flat latitude/longitude microdegree layout as getRoute.
	 */
	private static native int[] getPOIs();
	private static native int getTimeToDestination();
	private static native double getBearing();
	private static native int getCurrentRoutePoint();
	/**
	 * Index 0 and 1 are used as destination latitude and longitude by recalculateItinerary.
	 */
	private static native double[] getDestination();
	/**
	 * Returns the name of the new itinerary file, which recalculateItinerary hands to
	 * recalculateRoute.
	 */
	private static native String newItinerary(String directory, double originLat, double originLon, double destinationLat, double destinationLon);
	private static native boolean recalculateRoute(String filename);
	private static native double updateDataFromPositionUnit(String strNMEA, double heading);
	private static native void interruptAudio();
	/**
	 * Called only from PlayAudioCueTask's background thread. The Java side starts at most one cue
	 * at a time through _audioPlaying.
	 */
	private static native int playBinauralCue(double heading);
	private static native boolean isOutOfCorridor();
	private static native void changeAlertMode();
	private static native void toggleGeocorridor();


	/**
	 * Set when back is pressed before the track is saved, so the save dialog's OK button also
	 * finishes the activity. Cancel clears it.
	 */
	private boolean _backPressed = false;

	// views and overlays
	private MapView _mapView;
	private Drawable _meDrawable;
	private Drawable _poiDrawable;
	private Drawable _checkpointDrawable;
	private Drawable _courseDrawable;
	private myItemizedOverlay _checkpointOverlay;
	private myItemizedOverlay _meItemizedOverlay;
	private myItemizedOverlay _poiOverlay;
	private myItemizedOverlay _courseItemizedOverlay;
	private List<Overlay> _mapOverlays;
	private OverlayItem _overlayitem;
	private RotateView _rotateView;
	private TextView overlayingText;
	private LinearLayout riskLayout;
	/**
	 * Last risk text put on screen. talkRiskOnClick speaks it when the risk layout is tapped.
	 */
	private String displayingMessage ="";

	/**
	 * Non-null only between resume and pause. onPause and the pause button use it as the "running"
	 * flag.
	 */
	private Timer _refreshLoop;
	/**
	 * Acquired at the end of resume. Released in pause only while _refreshLoop is non-null, which
	 * keeps acquire and release paired.
	 */
	private PowerManager.WakeLock _wakeLock;
	/**
	 * Result of initEngine. When false, onResume never starts the refresh loop.
	 */
	boolean _inited;
	TextToSpeech tts;

	// gpx
	private AlertDialog.Builder _inputTextBuilder;
	private String _outGPXFile;
	/**
	 * Once a track has been written, back exits directly instead of offering to save.
	 */
	private Boolean _hasBeenWritten;

	/**
	 * True from the launch of a PlayAudioCueTask until its onPostExecute, so ticks don't stack
	 * cues.
	 */
	private boolean _audioPlaying = false;
	/**
	 * Only drives the button label. It flips on each press, in step with each overrideAlarm call.
	 */
	private boolean _alarmOverriden = false;

	// sensor manager
	private Sensors _sensorManager = null;
	private int _binauralResolution = 0;

	/**
	 * Sensor source id read from the launching intent. It stays -1 until onCreate reads it.
	 */
	private int _selectedDevice = -1;
	
	private GeoPoint _myLocation;
	private GeoPoint _auxME;
	private GeoPoint _auxCP;
	private GeoPoint _auxPOI;
	private OverlayItem _auxMEOverlayitem;
	private OverlayItem _auxCPOverlayitem;
	private OverlayItem _auxPOIOverlayitem;

	private MapController _myMapController;
	
	/**
	 * Latest heading from the sensors. It is used for the NMEA update, the map rotation and the
	 * audio cue.
	 */
	private double _heading = 0;
	/**
	 * Bearing fetched from the engine each tick. insertGeopointMEOverlay rotates the course arrow
	 * by it.
	 */
	private double _bearing = 0;
	/**
	 * Index of the route point currently targeted. It is -1 until the first connected tick.
	 */
	private int _headingToPoint = -1;
	boolean isTTSInitialized = false;
	/**
	 * Risk level seen on the previous tick, so the banner is redrawn and the phone vibrates only
	 * on a change. It starts empty, so the first real level always counts as a change.
	 */
	String _riskLevel = "";
	/**
	 * Makes the out-of-corridor vibration fire once per exit rather than on every 100 ms tick.
	 */
	boolean hasVibrated = false;

	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation2);

		// Overlay TextView
		overlayingText = (TextView) findViewById(R.id.OverlayingText);

		// orientation is not driven by the sensors
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		// initializations
		_heading = 0;
		_bearing = 0;
		_headingToPoint = -1;
		// Cleared so the back button offers to save the track until one has been written.
		_hasBeenWritten = false;

		String mapfile;

		// capture intent parameters
		mapfile = getIntent().getExtras().getString(
				"org.solsafen.argusfree.gpx");

		// get selected sensor device
		_selectedDevice = getIntent().getExtras().getInt("org.solsafen.argusfree.selectedDevice");

		// init program map and files
		_inited = initEngine(mapfile, FileManager._extDir, getAssets());

		// On failure the activity finishes without creating the sensor manager. _refreshLoop then
		// stays null, so onPause never reaches pause() and its uses of _sensorManager.
		if(!_inited){

			Toast.makeText(getApplicationContext(),
					"Error loading GPX file",
					Toast.LENGTH_LONG).show();

			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}});
		}
		else {
			// start sensor manager
			if (_sensorManager == null) {
				// A fresh activity always has a null sensor manager, so this branch runs and binds
				// the chosen device.
				_sensorManager = new Sensors(this, _selectedDevice);
			} else {
				_sensorManager.setActiveSensor(_selectedDevice);
			}

			// keep the screen on while navigating
			_wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK),
							"My Tag");

			// initialization of the map view
			showMap();

			// handler for the current options
			Button optionsButton = (Button) findViewById(R.id.options_button);
			// Opens the navigation options list. The list pauses navigation while it is shown.
			optionsButton.setOnClickListener(optionsButtonOnClick);

			// handler for the pause / resume
			Button pauseButton = (Button) findViewById(R.id.pause_button);
			// Toggles between resume and pause based on whether the refresh loop exists.
			pauseButton.setOnClickListener(pauseButtonOnClick);

			// handler for overriding active alarms
			Button overrideAlarmButton = (Button) findViewById(R.id.alarm_button);
			// Toggles the engine's alarm override and swaps the button label.
			overrideAlarmButton.setOnClickListener(overrideAlarmOnClick);
			
			// creation of the dialog box used for record the tracks
			createGPXNameInputDlg(); 

		}
	}

	@Override
	protected void onResume() {
		// nothing to resume if the engine failed to load
		if (_inited)
			resume();
		super.onResume();
	}

	/**
	 * Starts navigation. Each call registers the battery receiver, creates a new TTS engine and
	 * Timer, and acquires the wake lock, so callers invoke it only from a paused state.
	 */
	void resume() {

		// change title of the button
		Button pauseButton = (Button) findViewById(R.id.pause_button);
		pauseButton.setText(getString(R.string.pause_label));

		// Battery-changed broadcasts are sticky, so the receiver gets the current level right
		// after registering, not only on later changes.
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));


		// initialize TTS
		tts = new TextToSpeech(
				this,
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {

						// TTS init finishes asynchronously. Speaking code checks isTTSInitialized
						// rather than assuming tts is ready.
						if (status == TextToSpeech.SUCCESS) {
							isTTSInitialized = true;
						} else {
							Log.e("ARGUS","text to speech couldn't be initialized");
							isTTSInitialized = false;
						}
					}
				});

		// Sensors are enabled here and released in pause, mirroring the activity lifecycle.
		_sensorManager.enableSensors();

		_refreshLoop = new Timer();

		// First run after 100 ms, then every 100 ms on the Timer thread. Each tick hops to the UI
		// thread because it touches views and the map.
		_refreshLoop.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {

						// Level strings handled below are RISK_GREEN, RISK_YELLOW and RISK_RED.
						// Any other value leaves the banner unchanged.
						String riskLevel = getCurrentRisk();
						String riskLevelCode = getCurrentRiskCode();

						// In simulation the banner shows the simulation text on every tick.
						// _riskLevel is not updated, so the engine's risk level never changes the
						// banner or vibrates here.
						if(_sensorManager.getActiveSensor() == Sensors.SIMULATED_GPS){
							riskLayout.setBackgroundColor(Color.WHITE);
							riskLayout.getBackground().setAlpha(0);
							String codeMessage = getString(R.string.risk_simulation) + "\n" +getString(R.string.riskcode_simulation);
							overlayingText.setText(codeMessage);
							overlayingText.setTextColor(Color.BLACK);
							displayingMessage =codeMessage;
						}
						else{
							if(riskLevel.equals("RISK_GREEN")){
								// Redraws only when the level differs from the previous tick. For
								// example, ticks reading YELLOW, YELLOW, GREEN draw and vibrate on
								// the first tick, skip the second and clear on the third.
								if(! _riskLevel.equals(riskLevel)){
									riskLayout.setBackgroundColor(Color.WHITE);
									// Alpha 0 makes the background fully transparent, so the map
									// shows through behind the text.
									riskLayout.getBackground().setAlpha(0);
									String codeMessage = getString(R.string.risk_green) + "\n" +getString(R.string.riskcode_green);
									overlayingText.setText(codeMessage);
									overlayingText.setTextColor(Color.BLACK);
									displayingMessage =codeMessage;
								}
							}
							else if(riskLevel.equals("RISK_YELLOW")){
								if(! _riskLevel.equals(riskLevel)){
									riskLayout.setBackgroundColor(Color.YELLOW);
									// Alpha 128 gives a half-transparent yellow tint over the map.
									riskLayout.getBackground().setAlpha(128);
									String codeMessage = getString(R.string.risk_yellow)+ "\n";
									// Reason codes append a second line. An unrecognised code
									// leaves only the headline.
									if(riskLevelCode.equals("PU_BATTERY")){
										codeMessage += getString(R.string.riskcode_yellow_pu_battery);
									}
									else if(riskLevelCode.equals("DEVICE_BATTERY")){
										codeMessage += getString(R.string.riskcode_yellow_device_battery);
									}
									else if(riskLevelCode.equals("POS_QUALITY")){
										codeMessage += getString(R.string.riskcode_yellow_pos_quality);
									}
									overlayingText.setText(codeMessage);
									overlayingText.setTextColor(Color.BLACK);
									displayingMessage =codeMessage;
									makeVibrate();

								}
							}
							else if(riskLevel.equals("RISK_RED")){
								if(! _riskLevel.equals(riskLevel)){
									riskLayout.setBackgroundColor(Color.RED);
									// Half-transparent red. Red adds an ALIGNMENT reason that
									// yellow does not have.
									riskLayout.getBackground().setAlpha(128);
									String codeMessage = getString(R.string.risk_red) + "\n";
									if(riskLevelCode.equals("ALIGNMENT")){
										codeMessage += getString(R.string.riskcode_red_alignment);
									}
									else if(riskLevelCode.equals("PU_BATTERY")){
										codeMessage += getString(R.string.riskcode_red_pu_battery);
									}
									else if(riskLevelCode.equals("DEVICE_BATTERY")){
										codeMessage += getString(R.string.riskcode_red_device_battery);
									}
									else if(riskLevelCode.equals("POS_QUALITY")){
										codeMessage += getString(R.string.riskcode_red_pos_quality);
									}
									overlayingText.setText(codeMessage);
									overlayingText.setTextColor(Color.BLACK);
									displayingMessage =codeMessage;
									makeVibrate();

								}
							}

							// Stored only on the non-simulated path, which provides the change
							// detection above.
							_riskLevel = riskLevel;
						}

						// get sensors data
						if (_sensorManager.isConnected()) {
							// May be null before the first fix. Only the map update below depends
							// on it.
							Location lastLocation = _sensorManager.getLastLocation();
							_heading = _sensorManager.getHeading();

							// get NMEA data from the internal or Bluetooth GPS
							if(_sensorManager.getActiveSensor() == Sensors.INTERNAL_GPS
									|| _sensorManager.getActiveSensor() == Sensors.BLUETOOTH_GPS){
								String strNmea = _sensorManager.getLastNMEA();
								// Feeds the engine the latest sentence together with the current
								// heading.
								updateDataFromPositionUnit(strNmea,_heading);
							}


							// get next point
							int currentPoint = getCurrentRoutePoint();
							// Tracks the engine's current target point in the route.
							if (currentPoint != _headingToPoint) {
								_headingToPoint = currentPoint;
							}

							// get bearing to the point
							_bearing = getBearing();

							// refresh map center if position is available
							if (lastLocation != null) {
								// update map center
								updateCenterMap(lastLocation);
							}

							// Audio cues are not started while the risk level is red.
							if(! riskLevel.equals("RISK_RED")){
								if (!_audioPlaying) {
									// Set before launching the task so the next tick, 100 ms
									// later, can't start a second cue while this one plays.
									_audioPlaying = true;
									// play binaural cue
									new PlayAudioCueTask().execute();
								}
							}

							// Vibrates on the transition from inside to outside the corridor.
							// Coming back inside resets hasVibrated so the next exit vibrates
							// again.
							boolean isOut =  isOutOfCorridor();

							if(isOut){
								if(hasVibrated != true){
									makeVibrate();
									hasVibrated = true;
								}
							}
							else
							{
								hasVibrated = false;
							}
						}
					}
				});
			}
		}, 100, 100);

		// keep the screen on
		_wakeLock.acquire();

	}


	@Override
	protected void onPause() {
		// Skipped when the loop never started, as after a failed engine load, or when it is
		// already paused.
		if (_refreshLoop != null)
			pause();
		super.onPause();
	}

	void pause() {
		// Unregistering a receiver that isn't registered throws IllegalArgumentException, which is
		// swallowed. This happens on the back-press cancel path, which calls pause() a second
		// time.
		try {
			if (mBatInfoReceiver != null)
				unregisterReceiver(mBatInfoReceiver);
		} catch (IllegalArgumentException e) {
		}

		// The TTS engine is shut down here and a new one is built by the next resume.
		if (tts != null) {
			tts.stop();
			tts.shutdown();

		}

		_sensorManager.releaseSensors();

		// The timer, wake lock and audio are torn down only once per running period, so a repeated
		// pause doesn't release the wake lock twice.
		if (_refreshLoop != null) {
			// cancel stops future ticks, purge drops the cancelled task, and the null marks the
			// paused state for the other checks.
			_refreshLoop.cancel();
			_refreshLoop.purge();
			_refreshLoop = null;
			_wakeLock.release();
			interruptAudio();
		}

		// change title of the button
		Button pauseButton = (Button) findViewById(R.id.pause_button);
		pauseButton.setText(getString(R.string.resume_label));
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity. Reports that no route is displayed by the map service.
		return false;
	}

	/**
	 * Builds the map inside a RotateView so the whole map can turn with the heading, then seeds
	 * the overlays from the engine's route and POIs.
	 */
	private void showMap() {
		// initializations
		_rotateView = new RotateView(this);
		_mapView = new MapView(this, "YOUR_MAPS_API_KEY");
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		_rotateView.setLayoutParams(lp);
		// add rotation view to the current layout
		_rotateView.addView(_mapView);
		// The rotating map is added on top of the layout's existing children.
		FrameLayout layout = (FrameLayout) findViewById(R.id.navigation_layout);
		layout.addView(_rotateView);

		// advertise risk layer (to not share the ordering with the image)
		riskLayout = (LinearLayout) findViewById(R.id.OverlayingLayout);
		// Removing and re-adding the risk layout makes it the last child, so it draws above the
		// map just added.
		layout.removeView(riskLayout);
		layout.addView(riskLayout);

		// setup onClick listener in order to talk risk string
		riskLayout.setClickable(true);
		riskLayout.setOnClickListener(talkRiskOnClick);
		
		// available controls
		_mapView.setClickable(true);
		_mapView.setEnabled(true);
		_mapView.setBuiltInZoomControls(true);
		_mapView.setSatellite(true);

		// manage overlays
		_mapOverlays = _mapView.getOverlays();
		_mapOverlays.clear();
		_checkpointDrawable = this.getResources().getDrawable(
				R.drawable.gm_checkpoint);
		_poiDrawable = this.getResources().getDrawable(R.drawable.info_chat);
		_meDrawable = this.getResources().getDrawable(R.drawable.gm_me);
		_courseDrawable = this.getResources().getDrawable(R.drawable.arrow_up);

		_mapOverlays.clear();
		// Each marker kind has its own overlay and drawable. insertGeopointMEOverlay later
		// rebuilds this list in its own order.
		_meItemizedOverlay = new myItemizedOverlay(_meDrawable);
		_mapOverlays.add(_meItemizedOverlay);
		_poiOverlay = new myItemizedOverlay(_poiDrawable);
		_mapOverlays.add(_poiOverlay);
		_checkpointOverlay = new myItemizedOverlay(_checkpointDrawable);
		_mapOverlays.add(_checkpointOverlay);

		int[] rte;

		_myLocation = new GeoPoint(0, 0);
		_overlayitem = new OverlayItem(_myLocation, "", "");

		_meItemizedOverlay.addOverlay(_overlayitem);
		_poiOverlay.addOverlay(_overlayitem);
		_checkpointOverlay.addOverlay(_overlayitem);

		/* set up the endpoints */
		// get origin checkpoint
		rte = getRoute();
		_myLocation = new GeoPoint(rte[0], rte[1]);

		// center map in origin location for start
		centerMapInAPoint(_myLocation);
		// Starts at the closest zoom around the origin.
		_myMapController.setZoom(_mapView.getMaxZoomLevel());

		// set origin checkpoint overlay
		insertGeopointMEOverlay(rte[0], rte[1]);

		// set waypoints as checkpoints
		for (int i = 0; i < rte.length - 1; i = i + 2) {
			insertGeopointCheckpointOverlay(rte[i], rte[i + 1]);
		}

		// display POIs
		int[] pois = getPOIs();
		// Same pairing as the route loop. An empty array adds nothing.
		for (int i = 0; i < pois.length - 1; i = i + 2) {
			insertGeopointPOIOverlay(pois[i], pois[i + 1]);
		}
	}

	/**
	 * Runs on every connected tick through updateCenterMap. It replaces the position and course
	 * markers rather than moving them.
	 */
	private void insertGeopointMEOverlay(int latitudeE6, int longitudeE6) {
		_auxME = new GeoPoint(latitudeE6, longitudeE6);
		_auxMEOverlayitem = new OverlayItem(_auxME, "", "");

		// course item at the same position
		OverlayItem auxCourseItem = new OverlayItem(_auxME, "", "");

		// Clearing and re-adding in a fixed order drops the previous position and course overlays
		// and keeps them drawn above POIs and checkpoints.
		_mapOverlays.clear();

		Bitmap bm = ((BitmapDrawable) _meDrawable).getBitmap();

		// Create an empty matrix
		Matrix mat = new Matrix();

		Bitmap bMapRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
				bm.getHeight(), mat, true);

		// Drawable for the compass
		_meItemizedOverlay = new myItemizedOverlay(new BitmapDrawable(
				getResources(), bMapRotate));
		_meItemizedOverlay.addOverlay(_auxMEOverlayitem);

		// rotate the course arrow to the bearing

		bm = ((BitmapDrawable) _courseDrawable).getBitmap();
		mat = new Matrix();
		// Turns the arrow by the bearing in degrees. For example, 90 turns the upward arrow to
		// point right on screen.
		mat.postRotate((float) (_bearing));
		bMapRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
				bm.getHeight(), mat, true);

		_courseItemizedOverlay = new myItemizedOverlay(new BitmapDrawable(
				getResources(), bMapRotate));
		_courseItemizedOverlay.addOverlay(auxCourseItem);

		_mapOverlays.add(_poiOverlay);
		_mapOverlays.add(_checkpointOverlay);
		_mapOverlays.add(_meItemizedOverlay);
		_mapOverlays.add(_courseItemizedOverlay);

		// postInvalidate asks for a redraw of the map with the rebuilt overlays.
		_mapView.postInvalidate();

	}

	/**
	 * Appends to the existing POI overlay without touching other overlays.
	 */
	private void insertGeopointPOIOverlay(int latitudeE6, int longitudeE6) {

		_auxPOI = new GeoPoint(latitudeE6, longitudeE6);
		_auxPOIOverlayitem = new OverlayItem(_auxPOI, "", "");

		// add POI overlay
		_poiOverlay.addOverlay(_auxPOIOverlayitem);
	}

	/**
	 * Appends to the existing checkpoint overlay.
	 */
	private void insertGeopointCheckpointOverlay(int latitudeE6, int longitudeE6) {

		_auxCP = new GeoPoint(latitudeE6, longitudeE6);
		_auxCPOverlayitem = new OverlayItem(_auxCP, "", "");

		// add checkpoint overlay
		_checkpointOverlay.addOverlay(_auxCPOverlayitem);
	}

	/**
	 * Also caches the controller in _myMapController, which showMap then uses for setZoom.
	 */
	private void centerMapInAPoint(GeoPoint point) {

		_myMapController = _mapView.getController();
		_myMapController.setCenter(point);
	}

	private void updateCenterMap(Location location) {
		if (location != null) {
			// Degrees become microdegrees by multiplying by 1E6 and truncating. For example,
			// 40.4168 becomes 40416800.
			GeoPoint myLocationtemp = new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));

			centerMapInAPoint(myLocationtemp);
			// A failure while rebuilding the overlays is only logged, and the map is still rotated
			// below.
			try {
				insertGeopointMEOverlay(myLocationtemp.getLatitudeE6(),
						myLocationtemp.getLongitudeE6());
			} catch (Exception e) {
				Log.d("ARGUS","Error updating map center");
			}
			// Rotates the whole map view by the current heading.
			_rotateView.rotate((float) _heading);
		}
	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Converts to a percentage. For example, level 45 with scale 50 gives 90.0, sent to
			// the engine as 90.
			float batteryPct = level / (float) scale * 100;

			Log.i(TAG, "Battery level changed to: " + (int) batteryPct);
			setBatteryLevel((int) batteryPct);
		}
	};

	/**
	 * Builds, but does not show, the dialog that asks for a track name. Callers show
	 * _inputTextBuilder, and each call creates a fresh EditText.
	 */
	private void createGPXNameInputDlg() {

		_inputTextBuilder = new AlertDialog.Builder(this);
		_inputTextBuilder.setTitle(getString(R.string.navigation_save_gpx_title));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setContentDescription(getString(R.string.navigation_save_gpx_contentdescription));
		input.setSelectAllOnFocus(true);
		_inputTextBuilder.setView(input);

		_inputTextBuilder.setPositiveButton(getString(R.string.navigation_save_gpx_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_outGPXFile = input.getText().toString();

						String gpx = recordTrack();
						// The typed name becomes the file name. For example, "walk" is written as
						// outcoming/walk.gpx through FileManager.
						String outGpxName = "outcoming/" + _outGPXFile + ".gpx";
						FileManager.WriteFile(outGpxName, gpx);

						// Passes the GPX text itself, with the typed name and a fixed description.
						uploadItinerary(gpx, _outGPXFile, "TODO Description");

						_hasBeenWritten = true;
						// Resumes navigation, then finishes if this save was triggered by the back
						// button.
						resume();
						dialog.dismiss();
						if (_backPressed)
							finish();
					}
				});

		_inputTextBuilder.setNegativeButton(getString(R.string.navigation_save_gpx_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag means a later save from the options menu won't close
						// the activity.
						_backPressed = false;
						resume();
						dialog.dismiss();
					}
				});

	}

	/* Dialog Box Click Listener */
	DialogInterface.OnClickListener dialogInterfaceOnClick = new DialogInterface.OnClickListener() {
		// Item indices follow R.array.array_navigation_options. The options button pauses before
		// this dialog, so each branch is responsible for resuming.
		public void onClick(DialogInterface dialog, int item) {
			switch (item) {

			case 0:

				talkWhereAmI();

				break;

			case 1:

				// Shown as a raw number appended to the dialog text. Navigation resumes only when
				// OK is pressed.
				int ttd = getTimeToDestination();
				Log.e(TAG,"Time to destination: " + ttd);
				AlertDialog alertDialog = new AlertDialog.Builder(NavigationActivity.this).create();
				alertDialog.setTitle(getString(R.string.ttd_alert_title));
				alertDialog.setMessage(getString(R.string.ttd_alert_content)+ttd);
				alertDialog.setButton(getString(R.string.poi_name_alert_ok_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								resume();
							}
						});
				alertDialog.show();
				makeVibrate();
				break;

			case 2:

				// recalculate the itinerary from the current location
				boolean isSucc = recalculateItinerary();
				Log.i(TAG,"recalculation output: " + isSucc);

				resume();

				break;

			case 3:

				// check connectivity
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// check current net connection
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				// A connecting network counts as connected here.
				boolean isConnected = activeNetwork != null
						&& activeNetwork.isConnectedOrConnecting();

				// get device location if connectivity detected
				if (isConnected) {

					// get current location as POI
					Location lastLoc = _sensorManager.getLastLocation();

					Intent intent;
					intent = new Intent(NavigationActivity.this,
							SavePOIActivity.class);
					// Hands the current position to SavePOIActivity under these extra names.
					intent.putExtra("longitude", lastLoc.getLongitude());
					intent.putExtra("latitude", lastLoc.getLatitude());

					resume();
					startActivity(intent);

				} else {
					// Without a connection only the toast is shown and no resume() follows, so
					// navigation stays paused until the pause button is pressed.
					Toast.makeText(getApplicationContext(),
							"No internet connectivity", Toast.LENGTH_LONG)
							.show();
				}

				break;

			case 4:

				// Rebuilt before showing. Its OK and Cancel handlers resume navigation.
				createGPXNameInputDlg();
				_inputTextBuilder.show();

				break;
			case 5:
				resume();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Looks the address up with the platform Geocoder and shows it in a dialog. If that throws
	 * IOException, it falls back to the web lookup task, which speaks the address instead.
	 */
	private void talkWhereAmI() {

		Location lastLocation = _sensorManager.getLastLocation();

		if (Geocoder.isPresent()) {
			try {
				Geocoder gc = new Geocoder(getApplicationContext());

				// Asks for at most one address.
				List<Address> l = gc.getFromLocation(lastLocation.getLatitude(),
						lastLocation.getLongitude(), 1);

				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(getString(R.string.whereami_alert_title));
				// An empty result shows the location error text instead of an address.
				if(l.size() != 0){
					String addressLine = l.get(0).getAddressLine(0);

					alertDialog.setMessage(addressLine);
				}
				else{
					alertDialog.setMessage(getString(R.string.location_error));
				}

				alertDialog.setButton(getString(R.string.poi_name_alert_ok_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								resume();
							}
						});
				alertDialog.show();
				makeVibrate();


			} catch (IOException e) {
				Log.e("ARGUS","error: " + e.getMessage());
				e.printStackTrace();


				(new getFromLocationTask()).execute(lastLocation.getLatitude(),lastLocation.getLongitude());
				resume();
			}

		} else {
			Log.i("ARGUS","Geocoder not available");
			resume();

		}

	}
	/**
	 * Calls getFromLocation in the background and returns the first address line, or null when
	 * nothing was found or the request failed.
	 */
	public class getFromLocationTask extends AsyncTask <Double, Void,  String >{

		@Override
		protected String doInBackground(Double... params) {
			 List<Address> addrs = getFromLocation( params[0],  params[1],  1);
			 String response = null;
			 if(addrs !=null && addrs.size() > 0){
				 response =addrs.get(0).getAddressLine(0);
			 }
			 return  response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// Nothing is spoken when there is no address or TTS isn't ready.
			if(result != null && isTTSInitialized){
				tts.speak(result, TextToSpeech.QUEUE_ADD, null);
			}
		}
	};
	
	
	  /**
	   * Formatting with Locale.ENGLISH keeps a dot as the decimal separator. For example, 40.4168
	   * and -3.7038 become latlng=40.416800,-3.703800. maxResult is not used in the request.
	   */
	  public static  List<Address> getFromLocation(double lat, double lng, int maxResult) {
	        String address = String.format(Locale.ENGLISH,
	                                       "http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true",
	                                       lat, lng);
	        Log.i("ARGUS",address);
	        HttpGet httpGet = new HttpGet(address);
	        HttpClient client = new DefaultHttpClient();
	        HttpResponse response;
	        StringBuilder stringBuilder = new StringBuilder();
	        List<Address> retList = null;

	        try {
	            response = client.execute(httpGet);
	            HttpEntity entity = response.getEntity();
	            InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
	            int b;
	            // Reads the body one decoded character at a time into the builder.
	            while ((b = stream.read()) != -1) {
	                stringBuilder.append((char) b);
	            }

	            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
	            Log.i("ARGUS",stringBuilder.toString());

	            // From here on an empty list means a response with a non-OK status. A null return
	            // means an exception was thrown earlier.
	            retList = new ArrayList<Address>();

	            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
	                JSONArray results = jsonObject.getJSONArray("results");
	                for (int i = 0; i < results.length(); i++) {
	                    JSONObject result = results.getJSONObject(i);
	                    String formattedAddress = result.getString("formatted_address");
	                    Log.i("ARGUS",formattedAddress);
	                    Address addr = new Address(Locale.getDefault());
	                    addr.setAddressLine(0, formattedAddress);
	                    retList.add(addr);
	                }
	            }

	        } catch (ClientProtocolException e) {
	        	Log.e("ARGUS", "Error calling Google geocode webservice.", e);
	        } catch (IOException e) {
	        	Log.e("ARGUS", "Error calling Google geocode webservice.", e);
	        } catch (JSONException e) {
	        	Log.e("ARGUS", "Error parsing Google geocode webservice response.", e);
	        } finally {
	        	// Runs on every path, including after caught exceptions, so the client's
	        	// connections are closed.
	        	client.getConnectionManager().shutdown();
	        }

	        return retList;
	    }

	/**
	 * Rebuilds the itinerary from a point just beside the current position to the engine's
	 * destination and loads it. Returns the engine's result.
	 */
	public boolean recalculateItinerary() {
		String poiname = "itinerary_recalculation";
		int catId = 87;
		int poiType = 0;

		// get current location
		Location lastLoc = _sensorManager.getLastLocation();

		double latitude = lastLoc.getLatitude();
		double longitude = lastLoc.getLongitude();

		// Offsets both coordinates by 0.0001 degree. For example, 40.4168 becomes 40.4169.
		double diff = 0.0001;

		latitude += diff;
		longitude += diff;

		// Stores the offset point through SavePOIActivity's AddUserPoint, with category 87 and
		// custom category 0.
		SavePOIActivity.AddUserPoint(poiname, catId, poiType, latitude,
				longitude);

		// get destination
		double[] destinationPoint = getDestination();

		Log.i(TAG,
				destinationPoint[0] + " - " + destinationPoint[1]);

		String baseDir = FileManager._extDir;

		// Writes the new itinerary under FileManager._extDir and returns its file name.
		String newFile = newItinerary(baseDir, latitude, longitude,
				destinationPoint[0], destinationPoint[1]);

		return recalculateRoute(newFile);
	}

	OnClickListener overrideAlarmOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

			overrideAlarm();
			Button overrideAlarmButton = (Button) findViewById(R.id.alarm_button);

			// The label shows the action the next press will take.
			_alarmOverriden = !_alarmOverriden;

			if (_alarmOverriden) {
				overrideAlarmButton.setText(getString(R.string.alarm_restore_label));
			} else {
				overrideAlarmButton.setText(getString(R.string.alarm_label));
			}
		}
	};

	OnClickListener optionsButtonOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// dialog with the navigation options
			String[] items = getResources().getStringArray(
					R.array.array_navigation_options);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					NavigationActivity.this);
			builder.setTitle(getString(R.string.navigation_options_dialog_title));
			builder.setItems(items, dialogInterfaceOnClick);

			// Pauses before the list appears, so ticks, audio and sensors stop while the user
			// chooses.
			pause();
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	};
	
	OnClickListener talkRiskOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if(isTTSInitialized){
				
				// QUEUE_ADD plays after anything already being spoken, such as an address from
				// getFromLocationTask.
				tts.speak(displayingMessage, TextToSpeech.QUEUE_ADD, null);
			}
		}
	};

	OnClickListener pauseButtonOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (_refreshLoop == null) {
				resume();
			} else {
				pause();
			}
		}
	};

	/**
	 * Plays one binaural cue off the UI thread and clears _audioPlaying when done.
	 */
	private class PlayAudioCueTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread, so the next tick can start another cue.
			_audioPlaying = false;

		}

		@Override
		protected Void doInBackground(Void... params) {

			playBinauralCue(_heading);
			return null;
		}
	}

	/**
	 * Vibrates for 700 milliseconds on each call.
	 */
	public void makeVibrate(){
		Vibrator m_Vibrator;

		m_Vibrator =(Vibrator)getSystemService(VIBRATOR_SERVICE);
		m_Vibrator.vibrate(700);
	}

	/**
	 * Until a track is written, back pauses navigation and asks whether to save. Yes opens the
	 * name dialog, which finishes after saving because _backPressed is set. No finishes without
	 * saving.
	 */
	public void onBackPressed() {

		if (_hasBeenWritten) {
			super.onBackPressed();
		} else {
			_backPressed = true;

			pause();

			// dialog for save the track to GPX
			
			createGPXNameInputDlg();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.navigation_save_gpx_title));
			builder.setMessage(getString(R.string.navigation_save_gpx_question));
			makeVibrate();
			builder.setPositiveButton(getString(R.string.navigation_save_gpx_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_inputTextBuilder.show();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getString(R.string.navigation_save_gpx_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							runOnUiThread(new Runnable() {
								public void run() {
									// pause() already ran when back was pressed. This second call
									// hits the swallowed unregister exception, and the timer block
									// is skipped.
									pause();
									finish();
								}
							});
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_navigation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.use_PU_hdg:

			// Switches heading to the source chosen in Sensors.usePUhdg.
			_sensorManager.usePUhdg();

			break;
			
		case R.id.alert_mode:
			
			changeAlertMode();
		break;

		default:

			break;

		}

		// Reports every item as handled, including ones matched by no case.
		return true;
	}

}
