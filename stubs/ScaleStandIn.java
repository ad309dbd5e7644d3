/*
 * Stand-in for the Bluetooth LE body-fat scale (a device, not rebuilt here), over Robolectric's
 * Bluetooth shadows. It holds no protocol: whoever drives it says what the scale sends.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.raldenex.ryfibluetoothlibrary.service.BluetoothService;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

public class ScaleStandIn {
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private BluetoothGatt gatt;

	public ScaleStandIn(String name, String address) {
		adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	public BluetoothDevice device() {
		return device;
	}

	/** Answers every LE scan in progress. */
	public void announce() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// Every scan result gets a fixed RSSI of -60 and an empty scan record, unlike a real
			// scale's advertisement, whose strength varies and whose record holds the advertised
			// bytes.
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		BluetoothGattService service = new BluetoothGattService(BluetoothService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothService.NOTIFY_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothService.WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(notify);
		shadowOf(gatt).notifyConnection(device.getAddress());
	}

	/** Sends one frame, given as hex text ("FB F8"), as a notification. */
	public void send(String hex) {
		String[] parts = hex.trim().split(" ");
		byte[] value = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			value[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		BluetoothGattCharacteristic notify = gatt.getService(BluetoothService.SERVICE_UUID)
				.getCharacteristic(BluetoothService.NOTIFY_UUID);
		notify.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the library last wrote, as hex text ("AA01E5"), or null. */
	public String lastWritten() {
		byte[] written = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
		if (written == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : written) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}

	public void drop() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
