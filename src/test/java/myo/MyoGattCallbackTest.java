/*
 * Tests MyoGattCallback against a MyoArmband under Robolectric. Before each test, connect() builds
 * a fresh armband, joins a callback through connectGatt and connects it. The listener counts ready
 * calls and keeps each batch with its selector in fields the test then checks. armband.commands()
 * holds every write to the command characteristic. The expected commands are byte literals in the
 * [command, payload size, payload...] framing of MyoCommandList.
 */
package myo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MyoGattCallbackTest
{
	/**
	 * Set-mode 0x01 with 3 payload bytes: EMG mode 0x02, IMU mode 0x01, classifier off.
	 */
	private static final byte[] SET_EMG_AND_IMU = { 0x01, 0x03, 0x02, 0x01, 0x00 };
	private static final byte[] UNSET_DATA = { 0x01, 0x03, 0x00, 0x00, 0x00 };
	private static final byte[] NEVER_SLEEP = { 0x09, 0x01, 0x01 };
	private static final byte[] NORMAL_SLEEP = { 0x09, 0x01, 0x00 };

	private final Context context = RuntimeEnvironment.getApplication();
	private MyoArmband armband;
	private MyoGattCallback callback;
	private int readyCalls;
	private final List<Integer> selectors = new ArrayList<Integer>();
	/**
	 * Filled in step with selectors, so batches.get(i) belongs to selectors.get(i).
	 */
	private final List<double[][]> batches = new ArrayList<double[][]>();

	/** Joins a callback to an armband as an app does, up to the armband's connection. */
	private MyoGattCallback join(MyoArmband myo)
	{
		// The listener is set before connectGatt and the gatt is handed back. No connection is
		// made here, so a test can keep an armband unconnected.
		MyoGattCallback c = new MyoGattCallback(context);
		c.setMyoGattCalbackListener(new MyoGattCallback.MyoGattCallbackListener() {
			public void onMyoReady() {
				readyCalls++;
			}
			public void onDataRead(double[][][] dataSensor, int selector) {
				selectors.add(selector);
				batches.add(dataSensor[selector]);
			}
		});
		BluetoothGatt gatt = myo.device.connectGatt(context, false, c);
		c.setBluetoothGatt(gatt);
		return c;
	}

	@Before
	public void connect()
	{
		armband = new MyoArmband("00:11:22:33:44:55");
		callback = join(armband);
		armband.connect();
	}

	private byte[] lastCommand()
	{
		// Throws IndexOutOfBoundsException if nothing has been written yet.
		return armband.commands().get(armband.commands().size() - 1);
	}

	private void sendImu(int first)
	{
		// Values run from first to first + 9; for example, -1200 gives -1200 to -1191.
		int[] values = new int[10];
		for (int i = 0; i < values.length; i++)
			values[i] = first + i;
		assertTrue(armband.sendImu(values));
	}

	@Test
	public void connectSetsUpNotificationsAndCallsReadyOnce()
	{
		assertEquals(1, readyCalls);
		assertTrue(callback.isConnected());
		assertTrue(callback.isReadyToGettingData());
		assertFalse(callback.isGettingData());
		// Four EMG characteristics plus the IMU one.
		assertEquals(5, armband.notifying().size());
		assertTrue(armband.commands().isEmpty());
	}

	@Test
	public void startWritesSetModeOnlyOnceConnected()
	{
		callback.startGettingData();
		assertEquals(1, armband.commands().size());
		assertArrayEquals(SET_EMG_AND_IMU, lastCommand());
		assertTrue(callback.isGettingData());
		assertTrue(armband.isStreaming());

		// A callback with no gatt must tolerate start without throwing.
		new MyoGattCallback(context).startGettingData();
		MyoArmband unconnected = new MyoArmband("00:11:22:33:44:66");
		MyoGattCallback early = join(unconnected);
		early.startGettingData();
		assertTrue(unconnected.commands().isEmpty());
		assertFalse(early.isGettingData());
	}

	@Test
	public void batchesDecodeSignedEmgAndImu()
	{
		callback.startGettingData();
		// sample s, channel c holds s * 8 + c - 128: every value from -128 to 127, once
		for (int s = 0; s < 32; s += 2) {
			byte[] first = new byte[8], second = new byte[8];
			for (int c = 0; c < 8; c++) {
				// For example, s = 0 and c = 0 give -128, and s = 31 and c = 7 give 127, so the
				// bytes' sign must survive decoding.
				first[c] = (byte) (s * 8 + c - 128);
				second[c] = (byte) ((s + 1) * 8 + c - 128);
			}
			assertTrue(armband.sendEmg(first, second));
		}
		for (int p = 0; p < 8; p++)
			sendImu(p * 300 - 1200);

		// One EMG batch and then one IMU batch, in arrival order.
		assertEquals(List.of(0, 1), selectors);
		double[][] emg = batches.get(0);
		// EMG is channel-major: 8 rows of 32 samples, read as emg[c][s].
		assertEquals(8, emg.length);
		for (int c = 0; c < 8; c++) {
			assertEquals(32, emg[c].length);
			for (int s = 0; s < 32; s++)
				assertEquals(s * 8 + c - 128, emg[c][s], 0);
		}
		double[][] imu = batches.get(1);
		// IMU is 10 rows of values by 8 packet columns; p * 300 - 1200 spans -1200 to 900, which
		// checks signed 16-bit decoding.
		assertEquals(10, imu.length);
		for (int i = 0; i < 10; i++) {
			assertEquals(8, imu[i].length);
			for (int p = 0; p < 8; p++)
				assertEquals(p * 300 - 1200 + i, imu[i][p], 0);
		}
	}

	@Test
	public void emgThreeAloneIsBatchedWithoutTheOthers()
	{
		callback.startGettingData();
		// The fourth EMG characteristic's UUID as MyoArmband builds it. The test calls it
		// directly, so the armband's rotation over the four EMG characteristics is skipped.
		BluetoothGattCharacteristic emg3 = new BluetoothGattCharacteristic(
				UUID.fromString("d5060405-a904-deb9-4748-2c7f4a124842"), 0, 0);
		for (int p = 0; p < 16; p++) {
			byte[] packet = new byte[16];
			// Sample 2p, channel 0 holds p, so column 30 comes from packet 15 and reads 15.
			packet[0] = (byte) p;
			emg3.setValue(packet);
			callback.onCharacteristicChanged(null, emg3);
		}
		assertEquals(List.of(0), selectors);
		assertEquals(32, batches.get(0)[0].length);
		assertEquals(15, batches.get(0)[0][30], 0);
	}

	@Test
	public void notificationAfterTenSecondsKeepsArmbandAwake()
	{
		callback.startGettingData();
		sendImu(0);
		assertEquals(1, armband.commands().size());

		// Moving the last keep-awake time 20 s back makes the next notification write NEVER_SLEEP.
		// The one after it writes nothing, so the count stays at 2.
		callback.last_send_never_sleep_time_ms = System.currentTimeMillis() - 20000;
		sendImu(0);
		assertArrayEquals(NEVER_SLEEP, lastCommand());
		sendImu(0);
		assertEquals(2, armband.commands().size());
	}

	@Test
	public void stopUnsetsDataThenSleepsAndEmptiesLists()
	{
		callback.startGettingData();
		sendImu(0);
		assertTrue(armband.sendEmg(new byte[8], new byte[8]));
		callback.stopGettingData();

		List<byte[]> commands = armband.commands();
		// Set-mode, then unset, then normal sleep.
		assertEquals(3, commands.size());
		assertArrayEquals(UNSET_DATA, commands.get(1));
		assertArrayEquals(NORMAL_SLEEP, commands.get(2));
		assertTrue(callback.imu.isEmpty());
		assertTrue(callback.emgs.isEmpty());
		assertFalse(callback.isGettingData());
		assertFalse(armband.isStreaming());
		// The last set-mode now has EMG and IMU off, so the armband refuses the sample.
		assertFalse(armband.sendImu(new int[10]));
	}

	@Test
	public void vibrateWritesOneLongFullStrengthStep()
	{
		callback.vibrateLongMyo();
		// 2 header bytes plus 6 steps of 3 bytes.
		byte[] vibrate2 = new byte[20];
		vibrate2[0] = 0x07;
		vibrate2[1] = 18;
		vibrate2[2] = (byte) 0xE8; // 1000 ms
		vibrate2[3] = 0x03;
		vibrate2[4] = (byte) 0xFF;
		assertArrayEquals(vibrate2, lastCommand());
	}

	@Test
	public void disconnectSleepsAndDropsState()
	{
		callback.startGettingData();
		// Disconnecting after start still ends on a normal-sleep command.
		armband.disconnect();
		assertArrayEquals(NORMAL_SLEEP, lastCommand());
		assertFalse(callback.isConnected());
		assertFalse(callback.isReadyToGettingData());
		assertFalse(callback.isGettingData());
	}
}
