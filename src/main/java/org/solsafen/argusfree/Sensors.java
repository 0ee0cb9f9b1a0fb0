/*
 * Keeps one position source active at a time, chosen from a native external unit, Android's own
 * location service, a native simulated unit or a paired Bluetooth serial device, and registers the
 * accelerometer and magnetometer alongside each one to compute a compass heading. setActiveSensor
 * releases the old source and loads the new one, while releaseSensors and enableSensors pause and
 * resume the current choice. _currentGPSDevice is the shared state read by every listener, the
 * external-unit retry thread and the getters. The native units are polled on each getLastLocation
 * call; the internal and Bluetooth sources push into _lastLocation through callbacks.
 */
package org.solsafen.argusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class Sensors  implements LocationListener, SensorEventListener, GpsStatus.NmeaListener {
	/**
	 * Values 0 to 4 pass the range check in setActiveSensor; WAITING_EXTERNAL_GPS marks the period
	 * when the external unit has not yet answered.
	 */
	public static final int EXTERNAL_GPS = 0;
	public static final int INTERNAL_GPS = 1;
	public static final int SIMULATED_GPS = 2;
	public static final int WAITING_EXTERNAL_GPS = 3;
	public static final int BLUETOOTH_GPS = 4;

	private ClientThread _client = null;
	private Activity _activity;
	/**
	 * -1 means no source is running, including a Bluetooth source whose device has not been picked
	 * yet.
	 */
	private int _currentGPSDevice = -1;
	ArrayList<BluetoothDevice> deviceList;
	private BluetoothDevice _defaultBluetoothDevice = null;

	static {
		// Both libraries load when the class is initialized, before any of the native methods at
		// the end can be called.
		System.loadLibrary("nmea");
		System.loadLibrary("argusEngine");
	}

	private boolean _serviceEnabled = false;
	private Location _lastLocation = null;
	private String _lastNMEA = null;
	private double _heading = 0;
	private boolean _usePUhdg = false;

	/**
	 * Runs on the thread that built this object, so NMEA text from the Bluetooth ClientThread is
	 * handled there, with timestamp 0 because the message carries none.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String m = (String) msg.obj;
			onNmeaReceived(0, m);
		}
	};

	public Sensors(Activity act, int device) {
		_activity = act;
		setActiveSensor(device);
		// Until a fix arrives, getLastLocation returns this placeholder, whose coordinates are 0.
		_lastLocation = new Location("ARGUS_GPS");
	}

	public void usePUhdg() {
		_usePUhdg = !_usePUhdg;
	}

	/**
	 * Returns false only for an out-of-range value; asking for the source already active does
	 * nothing and returns true. For example, going from 1 to 2 removes the location listeners,
	 * then starts the simulated unit with reset true.
	 */
	public boolean setActiveSensor(int sensor) {
		boolean res = true;
		if (sensor < 0 || sensor > BLUETOOTH_GPS) {
			res = false;
		} else {
			if (_currentGPSDevice != sensor) {
				releaseSensors();
				_currentGPSDevice = -1;
				switch (sensor) {
				case EXTERNAL_GPS:
					// The waiting state must be set before loadExternalGPS, since its retry thread
					// loops only while this state holds.
					_currentGPSDevice = WAITING_EXTERNAL_GPS;
					_usePUhdg = true;
					loadSensorManager();
					if (loadExternalGPS())
						_currentGPSDevice = EXTERNAL_GPS;
					break;
				case INTERNAL_GPS:
					loadLocationManager();
					loadSensorManager();
					_currentGPSDevice = INTERNAL_GPS;
					break;
				case SIMULATED_GPS:
					loadSimulatedGPS(true);
					loadSensorManager();
					_currentGPSDevice = SIMULATED_GPS;
					break;
				case BLUETOOTH_GPS:
					// The device becomes BLUETOOTH_GPS once a paired device is chosen
					startBluetoothGPS();
					loadSensorManager();
					break;
				default:
					break;
				}
				// Set even while a Bluetooth choice is pending, so a later releaseSensors still
				// unregisters the compass listener through the -1 case.
				_serviceEnabled = true;
			}
		}
		return (res);
	}

	public int getActiveSensor() {
		return (_currentGPSDevice);
	}

	public void releaseSensors() {
		// Cleared unconditionally, so isConnected reports internal and Bluetooth sources
		// disconnected until a fresh sentence arrives.
		_lastNMEA = null;
		_heading = 0;
		if (_serviceEnabled) {
			switch (_currentGPSDevice) {
			case EXTERNAL_GPS:
				releaseExternalGPS();
				releaseSensorManager();
				break;
			case INTERNAL_GPS:
				releaseLocationManager();
				releaseSensorManager();
				break;
			case SIMULATED_GPS:
				releaseSimulatedGPS();
				releaseSensorManager();
				break;
			case BLUETOOTH_GPS:
				releaseBluetoothGPS();
				releaseSensorManager();
				break;
			// Covers a Bluetooth source still waiting for a device pick, when there is no client
			// thread to stop.
			case -1:
				releaseSensorManager();
				break;
			default:
				break;
			}
			_serviceEnabled = false;
		}
	}

	/**
	 * Resumes whatever source is stored, without the checks of setActiveSensor; the simulated unit
	 * resumes with reset false instead of restarting.
	 */
	public void enableSensors() {
		switch (_currentGPSDevice) {
		case EXTERNAL_GPS:
			_currentGPSDevice = WAITING_EXTERNAL_GPS;
			loadSensorManager();
			if (loadExternalGPS()){
				_currentGPSDevice = EXTERNAL_GPS;
				_usePUhdg = true;
			}
			break;
		case INTERNAL_GPS:
			loadLocationManager();
			loadSensorManager();
			break;
		case SIMULATED_GPS:
			loadSimulatedGPS(false);
			loadSensorManager();
			break;
		case BLUETOOTH_GPS:
			startBluetoothGPS();
			loadSensorManager();
			break;
		}
		_serviceEnabled = true;
	}

	/**
	 * Returns the same Location object that is updated in place for the external, simulated and
	 * Bluetooth sources, while for the internal source it is whatever object onLocationChanged
	 * last stored. The native arrays give latitude at index 0, longitude at 1 and, for the
	 * external unit, heading at 3.
	 */
	public Location getLastLocation() {
		double[] currentPosition;
		switch (_currentGPSDevice) {
		case EXTERNAL_GPS:
			currentPosition = updateDataFromExternalUnit();
			_lastLocation.setLatitude(currentPosition[0]);
			_lastLocation.setLongitude(currentPosition[1]);
			if (_usePUhdg)
				_heading = currentPosition[3];
			break;
		case INTERNAL_GPS:
			break;
		case SIMULATED_GPS:
			currentPosition = updateDataFromSimulatedUnit();
			_lastLocation.setLatitude(currentPosition[0]);
			_lastLocation.setLongitude(currentPosition[1]);
			break;
		}
		return (_lastLocation);
	}

	public double getHeading() {
		return (_heading);
	}

	public String getLastNMEA() {
		return (_lastNMEA);
	}

	/**
	 * The internal and Bluetooth sources count as connected only once an NMEA sentence has been
	 * stored.
	 */
	public boolean isConnected() {
		boolean ret = true;
		switch (_currentGPSDevice) {
		case EXTERNAL_GPS:
			ret = true;
			break;
		case INTERNAL_GPS:
			if (_lastNMEA == null)
				ret = false;
			else
				ret = true;
			break;
		case SIMULATED_GPS:
			ret = true;
			break;
		case BLUETOOTH_GPS:
			if (_lastNMEA == null)
				ret = false;
			else
				ret = true;
			break;
		case WAITING_EXTERNAL_GPS:
			ret = false;
			break;
		default:
			ret = false;
			break;
		}
		return (ret);
	}

	private void startBluetoothGPS() {
		// With a client already running this does nothing; with no paired devices nothing happens
		// and the state stays -1.
		if (_client == null) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
						.getBondedDevices();
				if (pairedDevices.size() > 0) {
					ArrayList<String> deviceNames = new ArrayList<String>();
					deviceList = new ArrayList<BluetoothDevice>();
					for (BluetoothDevice device : pairedDevices) {
						if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
							String txt = device.getName();
							ParcelUuid[] uuids = device.getUuids();
							// getUuids can return null when the device's services are not known,
							// and such devices are left out.
							if (uuids == null)
								continue;
							UUID DEFAULT_SPP_UUID = UUID
									.fromString("00001101-0000-1000-8000-00805F9B34FB");

							// Only devices offering the serial port profile are listed
							for (int i = 0; i < uuids.length; i++) {
								UUID devUid = uuids[i].getUuid();
								if (devUid.equals(DEFAULT_SPP_UUID)) {
									deviceNames.add(txt);
									deviceList.add(device);
								}

							}
						}
					}
					// After the first choice, the remembered device is looked up in the
					// deviceList that was just rebuilt, and no dialog is shown while it is there.
					if (deviceList.indexOf(_defaultBluetoothDevice) == -1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								_activity);
						builder.setTitle(_activity
								.getString(R.string.select_bluetooth_device_title));
						builder.setItems(deviceNames
								.toArray(new CharSequence[deviceNames.size()]),
								deviceInterfaceOnClick);
						builder.show();
					} else {
						// Reuses the dialog's handler with a null dialog, which onClick never
						// reads.
						deviceInterfaceOnClick.onClick(null,
								deviceList.indexOf(_defaultBluetoothDevice));
					}

				}
			}
		}
	}

	DialogInterface.OnClickListener deviceInterfaceOnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Remembered so the next startBluetoothGPS reconnects without asking; the state
			// becomes BLUETOOTH_GPS only after the client thread starts.
			_defaultBluetoothDevice = deviceList.get(which);
			_client = new ClientThread(deviceList.get(which), _handler,
					_activity);

			_client.start();
			_currentGPSDevice = BLUETOOTH_GPS;
		}
	};

	private void releaseBluetoothGPS() {
		if (_client != null) {
			_client.cancel();
			_client = null;
		}
	}

	private void loadLocationManager() {
		_lm = (LocationManager) _activity
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS updates come every 1000 ms or 1 m, network updates every 1000 ms or 10 m; both go to
		// onLocationChanged, so the latest fix from either wins.
		_lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		_lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10,
				this);
		_lm.addNmeaListener(this);
		// Both NMEA listener forms are registered so sentences arrive whichever interface the
		// system supports.
		_lm.addNmeaListener(_nmeaMessageListener, new Handler());
	}

	/**
	 * Looks up the service again rather than using _lm; removeUpdates clears both providers
	 * because both were registered with this object.
	 */
	private void releaseLocationManager() {
		((LocationManager) _activity
				.getSystemService(Context.LOCATION_SERVICE))
				.removeNmeaListener(this);
		((LocationManager) _activity
				.getSystemService(Context.LOCATION_SERVICE))
				.removeNmeaListener(_nmeaMessageListener);

		((LocationManager) _activity
				.getSystemService(Context.LOCATION_SERVICE))
				.removeUpdates(this);
	}

	// Location management
	private LocationManager _lm;

	// Newer systems deliver NMEA sentences only to this form of listener
	private final OnNmeaMessageListener _nmeaMessageListener = new OnNmeaMessageListener() {
		@Override
		public void onNmeaMessage(String message, long timestamp) {
			onNmeaReceived(timestamp, message);
		}
	};

	// Device or compass management
	private float[] _geomagnetic;
	private float[] _gravity;

	private void loadSensorManager() {
		SensorManager sm = (SensorManager) _activity
				.getSystemService(Context.SENSOR_SERVICE);

		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sm.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
	}

	private void releaseSensorManager() {
		((SensorManager) _activity
				.getSystemService(Context.SENSOR_SERVICE))
				.unregisterListener(this);
	}

	// External unit
	private boolean loadExternalGPS() {
		// Returns true when the unit is already active or the native start succeeds. Otherwise it
		// shows a message and a background thread retries every second while the state is still
		// waiting; a switch to another source ends the loop. On late success _usePUhdg is not
		// changed here.
		boolean ret = true;
		if (_currentGPSDevice == EXTERNAL_GPS) {
			ret = true;
		} else if (!startExternalGPS()) {
			ret = false;
			Toast.makeText(_activity, "The PU is not connected.",
					Toast.LENGTH_SHORT).show();
			new Thread(new Runnable() {
				public void run() {
					// Retry once per second while still waiting for the unit
					while (_currentGPSDevice == WAITING_EXTERNAL_GPS
							&& !startExternalGPS()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					_activity.runOnUiThread(new Runnable() {
						public void run() {
							// Rechecked on the UI thread so a source chosen meanwhile is not
							// overwritten.
							if (_currentGPSDevice == WAITING_EXTERNAL_GPS) {
								Toast.makeText(_activity,
										"External PU connected",
										Toast.LENGTH_SHORT).show();
								_currentGPSDevice = EXTERNAL_GPS;
							}
						}

					});

				}
			}).start();
		} else
			Toast.makeText(_activity, "External PU connected",
					Toast.LENGTH_SHORT).show();

		return (ret);
	}

	private void releaseExternalGPS() {
	}

	// Simulated unit
	private boolean loadSimulatedGPS(boolean reset) {
		// reset is true from setActiveSensor and false from enableSensors.
		boolean ret = true;
		startSimulatedGPS(reset);
		return (ret);
	}

	private void releaseSimulatedGPS() {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Replaces the stored object, so a Location handed out earlier stops changing.
		if (_currentGPSDevice == INTERNAL_GPS) {
			_lastLocation = location;
		}
	}

	// //////////////////////////////////////////////////////////////
	// Manage the compass
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Ignored
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// When the external unit supplies the heading, getLastLocation sets it and compass events
		// are ignored.
		if (_currentGPSDevice != EXTERNAL_GPS || !_usePUhdg) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				_gravity = event.values;

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				_geomagnetic = event.values;

			if (_gravity != null && _geomagnetic != null) {
				float rot[] = new float[9];
				float I[] = new float[9];
				boolean success = SensorManager.getRotationMatrix(rot, I,
						_gravity, _geomagnetic);

				if (success) {
					float orientation[] = new float[3];
					float wx = 0, wy = 0;
					SensorManager.getOrientation(rot, orientation);

					// Per getRotationMatrix, row 0 holds East components and row 1 North
					// components of the device axes; the chosen axis projected on the horizon
					// gives wx as East and wy as North.
					if (rot[7] > 0.7 || Math.abs(rot[6]) > 0.3) { // when the device is looking up or down
						wx = -rot[2] / Math.abs(rot[8]);
						wy = -rot[5] / Math.abs(rot[8]);
					} else { // when the device is looking at the horizon
						wx = rot[1] / Math.abs(rot[7]);
						wy = rot[4] / Math.abs(rot[7]);
					}
					// Example: pointing north gives wx 0, wy 1, atan2(-1, 0) is -90 degrees, and
					// adding 90 gives 0; pointing east gives atan2(0, 1) 0, so 90.
					_heading = Math.toDegrees(Math.atan2(-wy, wx)) + 90;
					// Only atan2 results below -90 land here, such as northwest (wx -1, wy 1):
					// -135 plus 90 is -45, then 315.
					if (_heading < 0)
						_heading += 360.0f;
				}
			}
		}
	}

	// Location listener
	public void onStatusChanged(String provider, int status, Bundle extras) {
	};

	// GPS events
	public void onProviderDisabled(String provider) {
	};

	
	public void onProviderEnabled(String provider) {
	};

	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		int latIndex = 0;
		int lonIndex = 0;
		// RMC fields: 0=id, 1=time, 2=status, 3=lat, 4=dir, 5=lng, 6=dir
		// GGA fields: 0=id, 1=time, 2=lat, 3=dir, 4=lng, 5=dir
		if (nmea.indexOf("GPRMC") != -1) {
			latIndex = 3;
			lonIndex = 5;
		}
		else if (nmea.indexOf("GPGGA") != -1) {
			latIndex = 2;
			lonIndex = 4;
		}
		else 
			return;
			// The sentence is stored for both internal and Bluetooth sources, so isConnected can
			// report them connected. Coordinates are parsed only for Bluetooth, because internal
			// fixes arrive through onLocationChanged.
			if (_currentGPSDevice == Sensors.INTERNAL_GPS
					|| _currentGPSDevice == Sensors.BLUETOOTH_GPS) {
				_lastNMEA = nmea;

				if(_currentGPSDevice==Sensors.BLUETOOTH_GPS) {
					// String.split drops trailing empty fields, so a sentence ending in empty
					// fields yields fewer entries than it has fields.
					String[] data = nmea.split(",");
					// An empty latitude field means no fix, and the previous location is kept, as it
					// is for a truncated or garbled sentence.
					try {
					if(data[latIndex].length()!=0) {
						// Coordinates come as degrees followed by decimal minutes
						double lat = Double.parseDouble(data[latIndex].substring(0, 2));
						// Example: 4807.038 gives 48 plus 7.038 / 60, about 48.1173; an S in the
						// next field makes it negative.
						lat += (Double.parseDouble(data[latIndex].substring(2, data[latIndex]
								.length())) * (1.0 / 60));
						if (data[latIndex+1].compareTo("S") == 0)
							lat = -lat;
						// Longitude has three degree digits: 01131.000 gives 11 plus 31.000 / 60,
						// about 11.5167, and W makes it negative.
						double lng = Double.parseDouble(data[lonIndex].substring(0, 3));
						lng += (Double.parseDouble(data[lonIndex].substring(3, data[lonIndex]
								.length())) * (1.0 / 60));
						if (data[lonIndex+1].compareTo("W") == 0)
							lng = -lng;
						_lastLocation.setLatitude(lat);
						_lastLocation.setLongitude(lng);
					}
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
					}
				}
			}
	}

	/**
	 * Called from the UI thread and from the retry thread in loadExternalGPS.
	 */
	private static native boolean startExternalGPS();

	private static native double[] updateDataFromExternalUnit();

	private static native double[] updateDataFromSimulatedUnit();

	private static native void startSimulatedGPS(boolean reset);
}
