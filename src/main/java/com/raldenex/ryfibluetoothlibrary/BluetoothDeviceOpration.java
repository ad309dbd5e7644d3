/*
 * Scans for Bluetooth LE devices and reports each device whose name, lowercased and trimmed,
 * matches one of two fixed names, once per scan. startScan stores the caller's callback, clears
 * the list of addresses already seen and starts the adapter scan. The shared scan callback filters
 * results and records addresses so repeat sightings are dropped. stopScan clears the callback
 * before stopping the scan, so a result arriving late is recorded but not delivered.
 */
package com.raldenex.ryfibluetoothlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.raldenex.ryfibluetoothlibrary.listener.BlueScaleCallBack;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceOpration {

	 public static final String DEVICE_NAME = "raldenex";
	 public static final String DEVICE_NAME1 = "ryfit";
    //蓝牙适配器  
    private BluetoothAdapter mBluetoothAdapter; 
    private BlueScaleCallBack scaleCallBack;
    /**
     * Addresses already reported in the current scan; only startScan clears it, so a device seen
     * in one scan is reported again in the next.
     */
    private List<String> foundAddresses = new ArrayList<String>();
    @SuppressLint("NewApi")
	public BluetoothDeviceOpration(Context context){
    	final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);  
        mBluetoothAdapter = bluetoothManager.getAdapter();  
    }
    
    public void startScan(BlueScaleCallBack block){
    	scaleCallBack=block;
    	foundAddresses.clear();
    	scanLeDevice(true);
    }
    
    public void stopScan(){
    	scaleCallBack = null ;
    	scanLeDevice(false);
    }
    @SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) { 
            if (enable) {  
                mBluetoothAdapter.startLeScan(callback);  
            } else {  
                mBluetoothAdapter.stopLeScan(callback);  
            }  
    }  

    
    @SuppressLint("NewApi")
	BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback(){  
        @Override   
        public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) {  
            // Names are compared after lowercasing and trimming, so an advertised " RyFit "
            // matches DEVICE_NAME1, while a device with no name is skipped.
            if(device!=null&&device.getName()!=null&&(device.getName().toLowerCase().trim().equals(DEVICE_NAME)||device.getName().toLowerCase().trim().equals(DEVICE_NAME1))&&!foundAddresses.contains(device.getAddress())){
            	if(scaleCallBack != null )scaleCallBack.onLeScan(device, rssi, scanRecord);
            	// The address is recorded even when no callback is set, so that device stays
            	// suppressed until the next startScan.
            	foundAddresses.add(device.getAddress());
            }
        }  
    };
	
}
