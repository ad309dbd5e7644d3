/*
 * Walks once through an app's whole use of the library, printing instead of asserting: scan,
 * connect, answer the clock request, choose a user, take a two-packet measurement and wait for the
 * upload. It passes whenever nothing throws.
 */
package com.raldenex.ryfibluetoothlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;

import com.raldenex.ryfibluetoothlibrary.listener.BluetoothOprationCallback;
import com.raldenex.ryfibluetoothlibrary.service.BluetoothService;
import com.raldenex.ryfibluetoothlibrary.util.VerificationUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ScaleStandIn;
import stubs.VendorServer;

/** The README's example: an app's part, run by `mvn -B test -Dtest=ScaleExample`. */
@RunWith(RobolectricTestRunner.class)
public class ScaleExample {

	@Test
	public void measureAndUpload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: Robolectric does not bind services by itself.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.buildService(BluetoothService.class).create().get().onBind(null));
		VendorServer server = VendorServer.start();
		ScaleStandIn scale = new ScaleStandIn("ryfit", "AA:BB:CC:DD:EE:01");

		List<BluetoothDevice> found = new ArrayList<>();
		BluetoothDeviceOpration finder = new BluetoothDeviceOpration(app);
		// found.get(0) below throws if this announcement is not reported, for instance if the name
		// filter rejects it.
		finder.startScan((device, rssi, scanRecord) -> found.add(device));
		scale.announce();
		finder.stopScan();
		System.out.println("found: " + found);

		BluetoothOpration scaleLink = new BluetoothOpration(app);
		scaleLink.addBluetoothOprationCallback((BluetoothOprationCallback) Proxy.newProxyInstance(
				BluetoothOprationCallback.class.getClassLoader(), new Class<?>[] {BluetoothOprationCallback.class},
				(proxy, method, args) -> {
					System.out.println("callback " + method.getName() + " " + Arrays.toString(args));
					return null;
				}));
		// Idling here lets the binding arrive first; a connect made earlier would be held until it
		// does.
		shadowOf(Looper.getMainLooper()).idle();
		scaleLink.connect(found.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		// F8 draws the clock reply printed next; FB F8 then fires onConnectSuccess.
		scale.send("F8");
		System.out.println("the library wrote " + scale.lastWritten());
		scale.send("FB F8");
		scaleLink.selectUserScale("01", "170", "30", "1", "open-id-1");
		scale.send("01 C0 01");
		scale.send("D0 02 01 00 4D 3C 2B 1A 02 8A 00 CD 02 26");
		scale.send("D0 02 02 00 01 C2 00 19 05 DC 00 96 05 1C");
		// The upload goes out on another thread, so this polls for up to five seconds and idles
		// for results posted back.
		for (int i = 0; i < 100 && server.records().isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("VendorServer kept: " + server.records());
		System.out.println("merchant verified: " + VerificationUtil.getPassVerification(app));
		// Unbinds the service and closes the server's ports, so a later test can listen on the
		// same proxy port.
		scaleLink.onDestroy();
		server.stop();
	}
}
