package org.solsafen.argusfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.UUID;

public class ClientThread extends Thread{
	private BluetoothSocket mmSocket;  
	private final BluetoothDevice _device;
	private ConnectedThread _connected;
	private Handler _handler = null;
	private Activity _activity;

	
public ClientThread(BluetoothDevice device, Handler handler, Activity activityRef){
    _activity = activityRef;
    
    BluetoothSocket tmp = null; // socket to return
    _device = device;
    _handler = handler;
               
    	try{
            UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
    	}catch(Exception e){
    		showErrorDialog("Error creating the socket");
    	}
        
        mmSocket  = tmp;
    }
    
    /*
     * Establishes connection with the paired device. It tries up to three times,
     * falling back to a reflectively created RFCOMM socket on channel 1 when
     * connecting fails.
     */    
    @Override
    public void run() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
               
        // Always cancel discovery first.
        adapter.cancelDiscovery();
               
        int attempts = 0; 
           
        while(attempts < 3){
        	try {
               	  sendMainThread("Connecting...",1);

               	  //mmSocket.connect() is a blocking method, it will return when the device is connected or will
               	  //throw an exception if something goes wrong. 
               	  mmSocket.connect();  
               	  break;
               }catch(Exception e){
               	  attempts++;
               	  cancel();
               	  try {
                     Method m = _device.getClass().getMethod("createRfcommSocket", int.class);
                     mmSocket = (BluetoothSocket) m.invoke(_device, Integer.valueOf(1));
               	} catch (Exception e2) {
               	      e2.printStackTrace();
               	      showErrorDialog("Alternative socket creation failed");
               	  }
               }
          }
        if(attempts == 3){
        	showErrorDialog("Connetion to the socket failed");
        	cancel();
        }else{
        	manageConnectedSocket(mmSocket);    
        }
        
    }
        
    private void manageConnectedSocket(BluetoothSocket socket) {
        //Ready to recieve data
        _connected = new ConnectedThread(socket, _handler);
        _connected.start();
    }
        
    
    public void cancel() {
    	try{
         mmSocket.close();
    	}catch(Exception e){
    		
    	}
    }
    
    //Placeholder for forwarding status messages to the UI thread; currently does nothing
    private void sendMainThread(String message, int typeSend){
    }
    
    private void showErrorDialog(final String error){
    	_activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
			    new AlertDialog.Builder(_activity)
			    .setTitle("ClientThread error")
			    .setMessage(error).show();
			}
    	});
    }
}
