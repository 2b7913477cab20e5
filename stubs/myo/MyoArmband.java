package myo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Myo armband, a device, built on Robolectric's Bluetooth shadows. It serves the
 * control, EMG and IMU services, sees every write that reaches it, keeps the commands written to
 * its command characteristic, and sends the samples its caller gives it as notifications, encoded
 * as the armband does, while the last set-mode command turned EMG and IMU on.
 */
public class MyoArmband
{
	private static final String BASE = "-a904-deb9-4748-2c7f4a124842";
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final byte COMMAND_SET_MODE = 0x01;

	public final BluetoothDevice device;
	private final BluetoothGattService control = service("d5060001");
	private final BluetoothGattService emgService = service("d5060005");
	private final BluetoothGattService imuService = service("d5060002");
	private final BluetoothGattCharacteristic command;
	private final BluetoothGattCharacteristic[] emg = new BluetoothGattCharacteristic[4];
	private final BluetoothGattCharacteristic imu;

	private final List<byte[]> commands = new ArrayList<byte[]>();
	private final Set<UUID> notifying = new HashSet<UUID>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private int nextEmg = 0;

	public MyoArmband(String address)
	{
		characteristic(control, "d5060101", BluetoothGattCharacteristic.PROPERTY_READ);
		command = characteristic(control, "d5060401", BluetoothGattCharacteristic.PROPERTY_WRITE);
		for (int i = 0; i < emg.length; i++)
			emg[i] = notifier(emgService, "d5060" + (i + 1) + "05");
		imu = notifier(imuService, "d5060402");

		device = ShadowBluetoothDevice.newInstance(address);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
	}

	/** The armband comes in range of the gatt that connectGatt made. */
	public void connect()
	{
		connectionChange(BluetoothGatt.STATE_CONNECTED);
	}

	/** The armband goes out of range. */
	public void disconnect()
	{
		connectionChange(BluetoothGatt.STATE_DISCONNECTED);
	}

	/** Every command written to the command characteristic, oldest first. */
	public List<byte[]> commands()
	{
		return commands;
	}

	/** The characteristics whose notifications the app turned on through their 0x2902 descriptor. */
	public Set<UUID> notifying()
	{
		return notifying;
	}

	public boolean isStreaming()
	{
		for (int i = commands.size() - 1; i >= 0; i--) {
			byte[] c = commands.get(i);
			if (c[0] == COMMAND_SET_MODE)
				return c[2] != 0 && c[3] != 0;
		}
		return false;
	}

	/**
	 * One EMG packet, two samples of 8 signed channels, on the next of the four EMG characteristics.
	 * Returns false, sending nothing, while not streaming.
	 */
	public boolean sendEmg(byte[] first, byte[] second)
	{
		byte[] packet = new byte[16];
		System.arraycopy(first, 0, packet, 0, 8);
		System.arraycopy(second, 0, packet, 8, 8);
		boolean sent = notify(emg[nextEmg], packet);
		if (sent)
			nextEmg = (nextEmg + 1) % emg.length;
		return sent;
	}

	/** One IMU packet of 10 values, each sent as a little-endian 16-bit value. */
	public boolean sendImu(int... values)
	{
		byte[] packet = new byte[2 * values.length];
		for (int i = 0; i < values.length; i++) {
			packet[2 * i] = (byte) values[i];
			packet[2 * i + 1] = (byte) (values[i] >> 8);
		}
		return notify(imu, packet);
	}

	private boolean notify(BluetoothGattCharacteristic characteristic, byte[] value)
	{
		if (app == null || !isStreaming() || !notifying.contains(characteristic.getUuid()))
			return false;
		characteristic.setValue(value);
		app.onCharacteristicChanged(gatt, characteristic, value);
		return true;
	}

	private void connectionChange(int state)
	{
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
	}

	private void onNewGattConnection(BluetoothGatt newGatt)
	{
		gatt = newGatt;
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		app = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new Link());
		shadowGatt.addDiscoverableService(control);
		shadowGatt.addDiscoverableService(emgService);
		shadowGatt.addDiscoverableService(imuService);
		for (BluetoothGattCharacteristic c : emg)
			shadowGatt.allowCharacteristicNotification(c);
		shadowGatt.allowCharacteristicNotification(imu);
	}

	/** Sits between the shadow gatt and the app's callback, so the armband sees what is written to it. */
	private class Link extends BluetoothGattCallback
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
		{
			UUID characteristic = descriptor.getCharacteristic().getUuid();
			if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
				notifying.add(characteristic);
			else
				notifying.remove(characteristic);
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
		{
			if (characteristic == command)
				commands.add(characteristic.getValue().clone());
			app.onCharacteristicWrite(g, characteristic, status);
		}
	}

	private static BluetoothGattService service(String id)
	{
		return new BluetoothGattService(UUID.fromString(id + BASE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String id, int properties)
	{
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(id + BASE), properties, 0);
		service.addCharacteristic(c);
		return c;
	}

	private static BluetoothGattCharacteristic notifier(BluetoothGattService service, String id)
	{
		BluetoothGattCharacteristic c = characteristic(service, id, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}
}
