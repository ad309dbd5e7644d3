/*
 * Routes Bluetooth GATT broadcasts to a listener by matching the Intent action against four fixed
 * action strings. The listener is set once in the constructor, and onReceive calls it without a
 * null check, so it must not be null. Broadcasts with any other action are logged and then
 * ignored.
 */
package com.raldenex.ryfibluetoothlibrary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RyfitBroadcastReceiver extends BroadcastReceiver {

	private BluetoothListening listening;
	
	 public interface BluetoothListening{
		 public void actionGattConnected(Context context , Intent intent);
		 public void actionGattDisconnected(Context context , Intent intent);
		 public void actionGattServicesDiscovered(Context context , Intent intent);
		 public void actionDataAvailable(Context context , Intent intent);
	 }
	
	public RyfitBroadcastReceiver(BluetoothListening listening){
		this.listening = listening;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast first logs its EXTRA_DATA string, or "null" when the extra is absent,
		// before dispatch.
		Log.i("info", intent.getStringExtra("com.raldenex.ryfibluetoothlibrary.le.EXTRA_DATA")==null?"null":intent.getStringExtra("com.raldenex.ryfibluetoothlibrary.le.EXTRA_DATA"));
		final String action = intent.getAction(); 
        // Calling equals on the literal means a null action simply falls through every branch.
        if ("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_CONNECTED".equals(action)) { 
            listening.actionGattConnected(context, intent);
        } else if ("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_DISCONNECTED".equals(action)) { 
            listening.actionGattDisconnected(context, intent);
        } else if ("com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) { 
            listening.actionGattServicesDiscovered(context, intent);
        } else if ("com.raldenex.ryfibluetoothlibrary.le.ACTION_DATA_AVAILABLE".equals(action)) { 
        	listening.actionDataAvailable(context, intent);
        }
		
	}
	
	
	
	

}
