/*
 * Runs one full session of the library against a MyoArmband under Robolectric and prints what the
 * app would see. First it sets up the listener, the gatt and the connection. Once the callback
 * reports ready, it starts streaming. It then feeds 16 EMG packets and 8 IMU packets and writes a
 * vibration. It stops, disconnects and prints the connection state and command count. Finally it
 * labels two 16 x 1 matrices with SignsEngine.
 */
package myo;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * What an app does with the library, run against the MyoArmband stand-in under Robolectric:
 * mvn -q test -Dtest=MyoExample
 */
@RunWith(RobolectricTestRunner.class)
public class MyoExample
{
	@Test
	public void run()
	{
		Context context = RuntimeEnvironment.getApplication();
		MyoArmband armband = new MyoArmband("00:11:22:33:44:55");

		final MyoGattCallback callback = new MyoGattCallback(context);
		callback.setMyoGattCalbackListener(new MyoGattCallback.MyoGattCallbackListener() {
			public void onMyoReady() {
				System.out.println("Myo ready, starting data");
				// Starting inside onMyoReady matters because the armband drops every sample until
				// the last set-mode command turns EMG and IMU on.
				callback.startGettingData();
			}
			public void onDataRead(double[][][] dataSensor, int selector) {
				double[][] batch = dataSensor[selector];
				// Arrays.copyOf with length 4 prints the first four values of the batch's first
				// row.
				System.out.println((selector == 0 ? "EMG" : "IMU") + " batch " + batch.length + " x " + batch[0].length
						+ ", first row starts " + Arrays.toString(Arrays.copyOf(batch[0], 4)));
			}
		});
		// connectGatt runs the armband's interceptor, which takes this callback and serves the
		// services, so it must come before armband.connect().
		BluetoothGatt gatt = armband.device.connectGatt(context, false, callback);
		callback.setBluetoothGatt(gatt);
		armband.connect();

		// 16 packets of 2 samples give 32 EMG samples; packet 0 sends -8 on every channel, then 8.
		for (int packet = 0; packet < 16; packet++) {
			byte[] first = new byte[8], second = new byte[8];
			Arrays.fill(first, (byte) (packet - 8));
			Arrays.fill(second, (byte) (8 - packet));
			armband.sendEmg(first, second);
		}
		// The -1 is sent as bytes 0xFF 0xFF by the little-endian encoding.
		for (int packet = 0; packet < 8; packet++)
			armband.sendImu(1000 * packet, 2, 3, 4, 5, 6, 7, 8, 9, -1);

		callback.vibrateLongMyo();
		callback.stopGettingData();
		armband.disconnect();
		System.out.println("connected " + callback.isConnected() + ", commands sent " + armband.commands().size());

		SignsEngine signs = new SignsEngine();
		// Zero-filled 16 x 1 matrices, one value per row; saludos sets row 1 to 2.0 and row 14 to
		// 1.0.
		double[][] hola = new double[16][1];
		double[][] saludos = new double[16][1];
		saludos[1][0] = 2.0;
		saludos[14][0] = 1.0;
		System.out.println("sign " + signs.getSign(hola) + ", sign " + signs.getSign(saludos));
	}
}
