package org.solsafen.argusfree;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the connected Bluetooth GPS line by line and hands each NMEA sentence to the handler as
 * msg.obj. Ends when the stream closes.
 */
public class ConnectedThread extends Thread {
	private static final String TAG = "ARGUS_BT";
	private final BluetoothSocket _socket;
	private final Handler _handler;

	public ConnectedThread(BluetoothSocket socket, Handler handler) {
		_socket = socket;
		_handler = handler;
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("$"))
					_handler.obtainMessage(0, line).sendToTarget();
			}
		} catch (IOException e) {
			Log.d(TAG, "Bluetooth stream closed: " + e.getMessage());
		}
	}
}
