/*
 * Bound Android service behind the scale link. A client binds through LocalBinder, calls
 * initialize, then calls connect with an address, and follows progress through the broadcasts. The
 * GATT callback reports connection changes, starts discovery, switches on notifications and
 * rebroadcasts each notification. WriteValue goes the other way, turning hex text into bytes for
 * the write characteristic. mBluetoothGatt is the only connection state: each connect replaces it
 * and unbinding releases it.
 */
package com.raldenex.ryfibluetoothlibrary.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * 持有与体脂秤的 GATT 连接，把秤发来的数据以十六进制文本广播出去
 */
public class BluetoothService extends Service {
	private static final String TAG = BluetoothService.class.getSimpleName();

	public static final String ACTION_GATT_CONNECTED = "com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.raldenex.ryfibluetoothlibrary.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.raldenex.ryfibluetoothlibrary.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.raldenex.ryfibluetoothlibrary.le.EXTRA_DATA";

	// 体脂秤的服务、通知特征、写特征
	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Client Characteristic Configuration descriptor. Writing
	 * ENABLE_NOTIFICATION_VALUE to it asks the scale to notify, which
	 * setCharacteristicNotification alone does not do.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releases the connection when the clients unbind, so a later bind starts without one.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Must succeed before connect, which refuses while mBluetoothAdapter is null. Returns false
	 * when there is no Bluetooth manager or adapter; the manager is cached and the adapter is
	 * fetched again on every call.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * True means the attempt was started, not that it succeeded; the outcome arrives later as a
	 * broadcast. Any previous GATT is closed first, so only one scale is ever held.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps mBluetoothGatt, so the state change still reaches the callback and a later
			// connect closes it.
			mBluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * 写入十六进制文本所表示的字节，"AA01E5" 写 AA 01 E5
	 */
	public void WriteValue(String hex) {
		// There is no service until connected and discovered, so writes sent before
		// ACTION_GATT_SERVICES_DISCOVERED are dropped with only a log.
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID);
		if (service == null) {
			Log.e(TAG, "not connected, not written: " + hex);
			return;
		}
		// Two hex digits per byte: "AA01E5" gives three bytes. An odd last digit is ignored, and a
		// non-hex pair throws NumberFormatException.
		byte[] value = new byte[hex.length() / 2];
		for (int i = 0; i < value.length; i++) {
			value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
		characteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * cmd、number 为十六进制文本，height、age、sex 为十进制数，各占一个字节
	 */
	public void WriteValue(String cmd, String number, String height, String age, String sex) {
		// Example: ("A1", "01", "140", "30", "1") writes "A1018C1E01", since 140 is 8C, 30 is 1E
		// and 1 is 01.
		WriteValue(cmd + number + toByteHex(height) + toByteHex(age) + toByteHex(sex));
	}

	private static String toByteHex(String decimal) {
		// Keeps the low byte, so "256" gives "00" and "-1" gives "FF". Spaces are trimmed, but
		// "170.5" throws NumberFormatException.
		return String.format("%02X", Integer.parseInt(decimal.trim()) & 0xFF);
	}

	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		if (data != null) {
			StringBuilder hex = new StringBuilder();
			for (byte b : data) {
				hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
			}
			intent.putExtra(EXTRA_DATA, hex.toString());
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Other states are not broadcast and status is not read, so an attempt that ends
				// disconnected gives this same broadcast.
				broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			// Nothing is broadcast on this path, so clients never get
			// ACTION_GATT_SERVICES_DISCOVERED for this connection.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(NOTIFY_UUID);
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	};
}
