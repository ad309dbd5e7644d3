/*
 * Drives BluetoothOpration end to end under Robolectric against a bound BluetoothService and a
 * ScaleStandIn device. Tests feed notification frames as hex, then check the bytes written back
 * and the callbacks fired. A dynamic proxy records each callback as its name followed by its
 * arguments, and last() reads from the newest. Frames are handled on the main looper, so their
 * callbacks are recorded by the time send returns; uploads and merchant checks reach VendorServer
 * on other threads and are polled.
 */
package com.raldenex.ryfibluetoothlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.raldenex.ryfibluetoothlibrary.entity.TestDataInfo;
import com.raldenex.ryfibluetoothlibrary.entity.User;
import com.raldenex.ryfibluetoothlibrary.listener.BluetoothOprationCallback;
import com.raldenex.ryfibluetoothlibrary.service.BluetoothService;
import com.raldenex.ryfibluetoothlibrary.util.VerificationUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ScaleStandIn;
import stubs.VendorServer;

/** The library from the app's side: BluetoothOpration, the bound BluetoothService, the scale stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOprationTest {
	/**
	 * A two-packet measurement. The second byte matches the packet count and the third numbers the
	 * packet; each packet is acknowledged with FA, the command and those two bytes, as in
	 * FAD00201. Bytes 8 and 9, 02 8A = 650, give the weight "65.0".
	 */
	static final String D0_FIRST = "D0 02 01 00 4D 3C 2B 1A 02 8A 00 CD 02 26";
	static final String D0_SECOND = "D0 02 02 00 01 C2 00 19 05 DC 00 96 05 1C";

	Application app;
	ScaleStandIn scale;
	BluetoothOpration op;
	List<Object[]> calls = new ArrayList<>();
	BluetoothOprationCallback callback = recorder(calls);

	static BluetoothOprationCallback recorder(List<Object[]> calls) {
		return (BluetoothOprationCallback) Proxy.newProxyInstance(BluetoothOprationCallback.class.getClassLoader(),
				new Class<?>[] {BluetoothOprationCallback.class}, (proxy, method, args) -> {
					// equals compares by identity and hashCode gives 0, so the callback list can
					// find this proxy again when it is removed.
					if (method.getDeclaringClass() == Object.class) {
						return method.getName().equals("equals") ? proxy == args[0] : 0;
					}
					Object[] call = new Object[args.length + 1];
					call[0] = method.getName();
					System.arraycopy(args, 0, call, 1, args.length);
					calls.add(call);
					return null;
				});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last argument of the last call named so, or "none". */
	Object last(String name) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals(name)) {
				return calls.get(i)[calls.get(i).length - 1];
			}
		}
		return "none";
	}

	@Before
	public void bindAndConnect() {
		app = RuntimeEnvironment.getApplication();
		// Hands a created BluetoothService's binder to any bindService for that component;
		// BluetoothOpration receives it when the looper idles.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.buildService(BluetoothService.class).create().get().onBind(null));
		scale = new ScaleStandIn("Raldenex", "AA:BB:CC:DD:EE:01");
		op = new BluetoothOpration(app);
		op.addBluetoothOprationCallback(callback);
		idle();
		op.connect(scale.device());
		idle();
	}

	@Test
	public void findsScalesByNameOncePerAddressUntilStopped() {
		// Expects "Raldenex" and " RYFIT " to pass the name filter and "headset" to fail. A
		// repeated announcement counts once, and nothing counts after stopScan.
		List<String> found = new ArrayList<>();
		BluetoothDeviceOpration finder = new BluetoothDeviceOpration(app);
		finder.startScan((device, rssi, record) -> found.add(device.getAddress()));
		scale.announce();
		scale.announce();
		new ScaleStandIn(" RYFIT ", "AA:BB:CC:DD:EE:02").announce();
		new ScaleStandIn("headset", "AA:BB:CC:DD:EE:03").announce();
		finder.stopScan();
		new ScaleStandIn("ryfit", "AA:BB:CC:DD:EE:04").announce();
		assertEquals(List.of("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02"), found);
	}

	@Test
	public void connectsAndDisconnects() {
		scale.send("FB F8");
		assertTrue(last("onConnectSuccess") != "none");
		scale.drop();
		op.connect(scale.device());
		idle();
		op.disconnect();
		idle();
		// One onDisconnected comes from the dropped link and one from the explicit disconnect
		// after reconnecting.
		assertEquals(2, calls.stream().filter(call -> call[0].equals("onDisconnected")).count());
	}

	@Test
	public void connectBeforeBindingCompletesIsKept() {
		ScaleStandIn other = new ScaleStandIn("ryfit", "AA:BB:CC:DD:EE:05");
		new BluetoothOpration(app).connect(other.device());
		// There is no GATT before the looper runs and one after it, so a connect made before
		// binding completes is held and carried out later.
		assertTrue(shadowOf(other.device()).getBluetoothGatts().isEmpty());
		idle();
		assertEquals(1, shadowOf(other.device()).getBluetoothGatts().size());
	}

	@Test
	public void answersF8WithTheClock() {
		long expected = System.currentTimeMillis() / 1000 - 946656000;
		scale.send("F8");
		String written = scale.lastWritten();
		assertEquals("FAF8", written.substring(0, 4));
		// The four bytes after FAF8 are read low byte first: FAF8 01 02 03 04 would give
		// 0x04030201.
		long sent = Long.parseLong(written.substring(10, 12) + written.substring(8, 10) + written.substring(6, 8)
				+ written.substring(4, 6), 16);
		assertTrue(sent - expected >= 0 && sent - expected < 5);
	}

	@Test
	public void reportsLiveWeight() {
		scale.send("D2 30 01 F4");
		// Expects the frame's second byte unchanged and 01 F4 = 500 as 50.0.
		assertEquals(List.of("onWeight", 0x30, 50.0), List.of(calls.get(0)));
	}

	@Test
	public void selectsTheUserToWeigh() {
		op.selectUserScale("01", "170", "30", "1", "open-1");
		// After the command and user number, height 170 is expected as 8C, age 30 as 1E and sex 1
		// as 01; the open id is not written.
		assertEquals("C0018C1E01", scale.lastWritten());
		scale.send("01 C0 01");
		assertEquals(1, last("onSelectUserScale"));
		op.selectUserScale("02", "170.5", "30.5", "0", "open-2");
		// 170.5 becomes 8D, one above 170's 8C, while 30.5 stays 1E, so the fraction of the age is
		// dropped.
		assertEquals("C0028D1E00", scale.lastWritten());
	}

	@Test
	public void measuresAndUploadsForTheChosenUser() throws Exception {
		VendorServer server = VendorServer.start();
		try {
			op.selectUserScale("01", "170", "30", "1", "open-1");
			scale.send(D0_FIRST);
			assertEquals("FAD00201", scale.lastWritten());
			scale.send(D0_SECOND);
			assertEquals("FAD00202", scale.lastWritten());
			TestDataInfo info = (TestDataInfo) last("onTestDataInfo");
			assertEquals(List.of("65.0", "22.5", "20.5", "55.0", "45.0", "2.5", "1500", "15.0", "5.0", "28", "88.25"),
					List.of(info.getWeight(), info.getBmi(), info.getBf(), info.getWatrer(), info.getMuscle(),
							info.getBone(), info.getBmr(), info.getSfat(), info.getInfat(), info.getBodyage(),
							info.getRyfitIndex()));
			// Polls up to 100 times at 50 ms for the upload, idling each time so work posted back
			// to the main thread runs.
			for (int i = 0; i < 100 && server.records().isEmpty(); i++) {
				Thread.sleep(50);
				idle();
			}
			JSONObject record = server.records().get(0);
			assertEquals(List.of("65.0", "170", "open-1"),
					List.of(record.get("weight"), record.get("height"), record.get("openId")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void readsStoredHistory() {
		// The three-argument form asks for stored history with C1 and the user number. The first
		// packet alone must fire nothing.
		op.selectUserScale("01", "30", "170");
		assertEquals("C101", scale.lastWritten());
		scale.send(D0_FIRST.replace("D0", "D1"));
		assertEquals("none", last("onSelectUserScale"));
		scale.send(D0_SECOND.replace("D0", "D1"));
		assertEquals("FAD10202", scale.lastWritten());
		List<?> history = (List<?>) last("onSelectUserScale");
		assertEquals("88.25", ((TestDataInfo) history.get(0)).getRyfitIndex());
		scale.send("01 C1 00");
		assertNull(last("onSelectUserScale"));
	}

	@Test
	public void deletesAUsersData() {
		op.deleteUserScale("01");
		assertEquals("C201", scale.lastWritten());
		scale.send("01 C2 01");
		assertEquals(1, last("onDeleteUserScale"));
	}

	@Test
	public void listsUsersAndHandlesARepeatedFrameOnce() {
		op.selectAllUser();
		assertEquals("A5", scale.lastWritten());
		scale.send("FB A5 02");
		scale.send("B5 02 01 01 8C 1E 01");
		// Each B5 frame is acknowledged with FAB502 and its packet number. The repeated frame is
		// not listed twice, and the list comes after the second distinct frame.
		assertEquals("FAB50201", scale.lastWritten());
		scale.send("B5 02 01 01 8C 1E 01");
		scale.send("B5 02 02 02 A0 28 00");
		assertEquals("FAB50202", scale.lastWritten());
		List<?> users = (List<?>) last("onSelectAllUser");
		assertEquals(2, users.size());
		User first = (User) users.get(0);
		// cmdId is B5 in decimal. Account, index and numericalOder come from the next three bytes,
		// and 8C 1E 01 are read back as 170, 30 and 1.
		assertEquals(List.of("181", "2", "1", "1", "170", "30", "1"), List.of(first.getCmdId(), first.getAccount(),
				first.getIndex(), first.getNumericalOder(), first.getHeight(), first.getAge(), first.getSex()));
		assertEquals("180", ((User) users.get(1)).getHeight());
	}

	@Test
	public void createsAUserAndNumbersTheScale() {
		op.createNewUser("01", "170", "30", "1");
		assertEquals("A1018C1E01", scale.lastWritten());
		scale.send("01 A1 02");
		// The status byte is reported as it is, 02 here, and not folded to 0 or -1.
		assertEquals(2, last("onCreateNewUser"));
		op.writeNumber("0102");
		assertEquals("A1A50102", scale.lastWritten());
		scale.send("01 A1 04");
		assertEquals(4, last("onWriteNumber"));
		op.ReadNumber();
		assertEquals("A15A", scale.lastWritten());
		scale.send("01 A1 05 12 34 56");
		assertEquals("123456", last("onReadNumber"));
	}

	@Test
	public void updatesDeletesChecksAndReadsAUser() {
		op.updateUser("01", "180", "31", "0");
		assertEquals("A301A01F00", scale.lastWritten());
		scale.send("01 A3 01");
		op.deleteUser("01");
		assertEquals("A201", scale.lastWritten());
		scale.send("01 A2 01");
		op.userIsExist("01");
		assertEquals("A001", scale.lastWritten());
		scale.send("01 A0 01");
		assertEquals(List.of(1, 1, 1), List.of(last("onUpdateUser"), last("onDeleteUser"), last("onUserIsExist")));
		op.getUserInfoByNumber("01");
		assertEquals("A401", scale.lastWritten());
		// For A4, a 00 status carries the user and 01 gives null, unlike the commands where 01
		// means success.
		scale.send("01 A4 00 8C 1E 01");
		User user = (User) last("onGetUserInfo");
		assertEquals(List.of("170", "30", "1"), List.of(user.getHeight(), user.getAge(), user.getSex()));
		scale.send("01 A4 01");
		assertNull(last("onGetUserInfo"));
	}

	@Test
	public void setsUpTheScale() {
		List<String> written = new ArrayList<>();
		op.zero();
		written.add(scale.lastWritten());
		op.resetScaleParam();
		written.add(scale.lastWritten());
		op.readMacAddress();
		written.add(scale.lastWritten());
		op.pureGestMode();
		written.add(scale.lastWritten());
		op.quitPureGuestMode();
		written.add(scale.lastWritten());
		assertEquals(List.of("AA01E5", "E4534554", "E34D4143", "E1", "E2"), written);
		scale.send("01 E5 00");
		scale.send("01 E4 01");
		scale.send("01 E3 66 55 44 33 22 11");
		scale.send("01 E1 01");
		scale.send("01 E2 00");
		// The six address bytes are expected in reverse order as 11:22:33:44:55:66.
		assertEquals(List.of(0, 1, "11:22:33:44:55:66", 1, 0), List.of(last("onZero"), last("onResetScaleParam"),
				last("onReadMacAddress"), last("onPureGuestMode"), last("onQuitPureGuestMode")));
	}

	@Test
	public void removedCallbacksAndAReleasedLibraryHearNothing() {
		List<Object[]> second = new ArrayList<>();
		op.addBluetoothOprationCallback(recorder(second));
		op.removeBluetoothOprationCallback(callback);
		scale.send("D2 30 01 F4");
		// After removal only the second recorder hears anything. After onDestroy neither does, and
		// no service connection stays bound.
		assertTrue(calls.isEmpty());
		assertEquals(1, second.size());
		op.onDestroy();
		scale.send("D2 30 01 F5");
		assertEquals(1, second.size());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void merchantCheckIsRefused() throws Exception {
		VendorServer server = VendorServer.start();
		try {
			new BluetoothOpration(app);
			// Constructing BluetoothOpration alone is expected to send one merchant check.
			// VendorServer refuses it, so the pass flag must be false.
			for (int i = 0; i < 100 && server.merchantChecks() == 0; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, server.merchantChecks());
			for (int i = 0; i < 10; i++) {
				Thread.sleep(50);
				idle();
			}
			assertFalse(VerificationUtil.getPassVerification(app));
		} finally {
			server.stop();
		}
	}

	@Test
	public void indexBandsAndHistoryDeliveredAtItsLastPacket() {
		op.selectUserScale("01", "30", "170");
		String[][] records = {{"01 F4", "05 1C"}, {"03 20", "05 1C"}, {"00 00", "00 00"}};
		for (int i = 0; i < records.length; i++) {
			// Each record takes two packets, numbered 1 to 6 under a count of 06; the first
			// packet's bytes 8 and 9 set the weight.
			scale.send(String.format("D1 06 %02X 00 4D 3C 2B 1A %s 00 CD 02 26", 2 * i + 1, records[i][0]));
			scale.send(String.format("D1 06 %02X 00 01 C2 00 19 05 DC 00 96 %s", 2 * i + 2, records[i][1]));
		}
		// One callback for all six packets: the history arrives with the last packet.
		assertEquals(1, calls.size());
		List<?> history = (List<?>) last("onSelectUserScale");
		// With height 170, 01 F4 = 50.0 gives BMI 50 / 1.7² = 17.3, and 03 20 = 80.0 gives 27.7;
		// the all-zero record gives 0.
		double[] expected = {87.65, 81.35, 0};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], Double.parseDouble(((TestDataInfo) history.get(i)).getRyfitIndex()), 1e-9);
		}
		assertEquals(List.of("17.3", "27.7", "0"), List.of(((TestDataInfo) history.get(0)).getBmi(),
				((TestDataInfo) history.get(1)).getBmi(), ((TestDataInfo) history.get(2)).getBmi()));
	}

	@Test
	public void statusNotOneIsZeroOrInvalid() {
		for (String command : List.of("A0", "A2", "A3", "C0")) {
			scale.send("01 " + command + " 00");
			scale.send("01 " + command + " 98");
		}
		List<Object> statuses = new ArrayList<>();
		for (Object[] call : calls) {
			statuses.add(call[1]);
		}
		// For each of these commands, 00 is expected as 0, and any value other than 01, such as
		// 98, as -1.
		assertEquals(List.of(0, -1, 0, -1, 0, -1, 0, -1), statuses);
	}

	@Test
	public void repeatedMeasurementPacketIsHandledOnce() {
		scale.send(D0_FIRST);
		scale.send(D0_SECOND);
		scale.send(D0_SECOND);
		assertEquals(1, calls.size());
	}
}
