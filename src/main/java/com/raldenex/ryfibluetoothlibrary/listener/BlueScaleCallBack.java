/*
 * Receives each device a scan reports, with its signal strength and raw scan record.
 */
package com.raldenex.ryfibluetoothlibrary.listener;

import android.bluetooth.BluetoothDevice;

public interface BlueScaleCallBack {

	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);//扫描到体脂秤
}
