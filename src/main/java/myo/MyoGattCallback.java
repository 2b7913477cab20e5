/*
 * Drives a Bluetooth LE session with an armband through Android GATT callbacks and turns its
 * notifications into numeric batches for a listener. Once connected, it discovers services,
 * enables notifications on four EMG characteristics and one IMU characteristic, queues a read of
 * an info characteristic and then calls onMyoReady. Descriptor writes and that read go out one at
 * a time through two queues, advanced from onDescriptorWrite. Each batch of buffered packets is
 * unpacked into dataSensor and handed to onDataRead with a selector of 0 for EMG or 1 for IMU.
 * Commands go to the command characteristic through mBluetoothGatt, so setBluetoothGatt must be
 * called before services are discovered.
 */
package myo;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class MyoGattCallback extends BluetoothGattCallback
{

	//Myo id components


	private static final String MYO_CONTROL_ID      = "d5060001-a904-deb9-4748-2c7f4a124842";


	private static final String MYO_EMG_DATA_ID     = "d5060005-a904-deb9-4748-2c7f4a124842";
	private static final String MYO_IMU_DATA_ID     = "d5060002-a904-deb9-4748-2c7f4a124842";
	private static final String COMMAND_ID          = "d5060401-a904-deb9-4748-2c7f4a124842";

	private static final String EMG_0_ID            = "d5060105-a904-deb9-4748-2c7f4a124842";
	private static final String EMG_1_ID            = "d5060205-a904-deb9-4748-2c7f4a124842";
	private static final String EMG_2_ID            = "d5060305-a904-deb9-4748-2c7f4a124842";
	private static final String EMG_3_ID            = "d5060405-a904-deb9-4748-2c7f4a124842";
	private static final String IMU_ID              = "d5060402-a904-deb9-4748-2c7f4a124842";

	private static final String CLIENT_CHARACTERISTIC_CONFIG  = "00002902-0000-1000-8000-00805f9b34fb";

	private static final String FIRMWARE_ID         = "d5060201-a904-deb9-4748-2c7f4a124842";
	private static final String MYO_INFO_ID         = "d5060101-a904-deb9-4748-2c7f4a124842";



	//----------------------------------------------------Command queue

	private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
	/**
	 * Holds characteristics waiting to be read; a read starts only after the descriptor write
	 * queue has drained, because the stack runs one GATT operation at a time.
	 */
	private Queue<BluetoothGattCharacteristic> readCharacteristicQueue = new LinkedList<BluetoothGattCharacteristic>();
	private MyoCommandList commandList = new MyoCommandList();

	/**
	 * Every write and read here goes through this handle rather than the gatt argument of the
	 * callbacks, so it must be set before discovery and is null after stopCallback.
	 */
	private BluetoothGatt mBluetoothGatt;

	private BluetoothGattCharacteristic mCharacteristic_command;

	private BluetoothGattCharacteristic mCharacteristic_emg0, mCharacteristic_emg1,mCharacteristic_emg2,mCharacteristic_emg3,mCharacteristic_imu;




	//----------------------------------------------------logs
	private String callback_msg;

	private String TAG = "MyoGatt";




	//--------------------------------------------------Time and aux Vars
	long last_send_never_sleep_time_ms = System.currentTimeMillis();

	//--------------------------------Constants
	static final long NEVER_SLEEP_SEND_TIME = 10000; //10seg

	//-----------------------------------------------------------data emgs and imus
	public ArrayList<byte[]> emgs = new ArrayList<byte[]>();
	/**
	 * Buffers IMU packets until SAMPLES_COUNT_IMU of them have arrived; emgs does the same for EMG
	 * packets.
	 */
	public ArrayList<byte[]> imu = new ArrayList<byte[]>();

	//------------------------------------------list and bytes
	static final int SAMPLES_COUNT_EMGS = 16;
	/**
	 * Batch sizes count packets, not samples: 16 EMG packets become 32 columns, and 8 IMU packets
	 * become 8 columns.
	 */
	static final int SAMPLES_COUNT_IMU = 8;
	/**
	 * Latest payload from each EMG characteristic; emg_data0 to emg_data2 are only collected into
	 * emgs when an EMG3 notification arrives.
	 */
	byte[] emg_data0, emg_data1, emg_data2, emg_data3;
	byte[] imu_data;


	/**
	 * Slot 0 holds the last EMG batch and slot 1 the last IMU batch; each slot is replaced by a
	 * new array on each batch, and the other slot keeps its older data.
	 */
	public double[][][] dataSensor;

	// State connection Bluetooth
	private boolean connectionState = false;
	/**
	 * True only after a start command was accepted by writeCharacteristic, and cleared by
	 * stopGettingData or stopCallback.
	 */
	private boolean gettingDataState = false;
	private boolean readyToGettingData = false;
	public ArrayList<byte[]> myoBytes = new ArrayList<byte[]>();
	private MyoGattCallbackListener listener = null;
	/**
	 * Rows per sensor type: 8 channels for EMG (selector 0) and 10 values for IMU (selector 1).
	 */
	int[] numDataSensor = new int[] { 8,10};
	/**
	 * Selector of the most recent batch, passed to onDataRead so the listener knows which slot of
	 * dataSensor is new.
	 */
	private int selector2=0;

	public interface MyoGattCallbackListener {
		public void onMyoReady();
		public void onDataRead(final double[][][] dataSensor, int selector);
	}

	public MyoGattCallback(Context contexto)
	{
		connectionState = false;
		listener = null;
		// Only the outer dimension is allocated here; getArrayFromList allocates each slot when
		// its first batch arrives.
		dataSensor = new double[2][][];
	}
	public void setMyoGattCalbackListener(MyoGattCallbackListener listener) {
		this.listener = listener;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
	{
		super.onConnectionStateChange(gatt, status, newState);
		Log.d(TAG, "onConnectionStateChange: " + status + " -> " + newState);

		// Discovery is started only on connect; the notification setup all happens later in
		// onServicesDiscovered.
		if (newState == BluetoothGatt.STATE_CONNECTED)
		{
			connectionState = true;
			gatt.discoverServices();
		}
		else if (newState == BluetoothGatt.STATE_DISCONNECTED)
		{
			connectionState = false;
			readyToGettingData = false;
			// stopCallback still tries to send the sleep command, then drops the queues and
			// handles so a later connection starts from empty state.
			stopCallback();
			Log.d(TAG, "Bluetooth Disconnected");
		}
	}
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		super.onServicesDiscovered(gatt, status);
		Log.d(TAG, "onServicesDiscovered received: " + status);
		// On a failed discovery nothing is set up and onMyoReady is never called.
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			BluetoothGattService service_emg;
			boolean registered_0;

			service_emg = gatt.getService(UUID.fromString(MYO_EMG_DATA_ID));
			if (service_emg == null)
			{
				Log.e(TAG, "No Myo EMG-Data Service !!");
			}
			else
			{
				Log.d(TAG, "Find Myo EMG-Data Service !!");


				// Each of the four EMG characteristics follows the same steps: enable
				// notifications locally, then write ENABLE_NOTIFICATION_VALUE into its client
				// configuration descriptor so the device starts sending.
				mCharacteristic_emg0 = service_emg.getCharacteristic(UUID.fromString(EMG_0_ID));
				if (mCharacteristic_emg0 == null)
					callback_msg = "Not Found EMG-Data Characteristic";
				else
				{
					registered_0 = gatt.setCharacteristicNotification(mCharacteristic_emg0, true);
					if (registered_0 == false)
						Log.d(TAG, "EMG-Data0 Notification FALSE !!");
					else {
						Log.d(TAG, "EMG-Data0 Notification TRUE !!");
						BluetoothGattDescriptor descriptor_0 = mCharacteristic_emg0.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor_0 != null) {
							descriptor_0.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							// The write is queued, so with all four EMG descriptors and the IMU
							// descriptor found, five writes run back to back, each started from
							// onDescriptorWrite.
							writeGattDescriptor(descriptor_0);
							Log.d(TAG, "Set descriptor");
						} else {
							Log.d(TAG, "No descriptor");
						}
					}
				}

				mCharacteristic_emg1 = service_emg.getCharacteristic(UUID.fromString(EMG_1_ID));
				if (mCharacteristic_emg1 == null)
					callback_msg = "Not Found EMG-Data Characteristic";
				else
				{
					registered_0 = gatt.setCharacteristicNotification(mCharacteristic_emg1, true);
					if (registered_0 == false)
						Log.d(TAG, "EMG-Data Notification FALSE !!");
					else {
						Log.d(TAG, "EMG-Data Notification TRUE !!");
						BluetoothGattDescriptor descriptor_1 = mCharacteristic_emg1.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor_1 != null) {
							descriptor_1.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							writeGattDescriptor(descriptor_1);
							Log.d(TAG, "Set descriptor");
						} else {
							Log.d(TAG, "No descriptor");
						}
					}
				}

				mCharacteristic_emg2 = service_emg.getCharacteristic(UUID.fromString(EMG_2_ID));
				if (mCharacteristic_emg2 == null)
					callback_msg = "Not Found EMG-Data Characteristic";
				else
				{
					registered_0 = gatt.setCharacteristicNotification(mCharacteristic_emg2, true);
					if (registered_0 == false)
						Log.d(TAG, "EMG-Data Notification FALSE !!");
					else {
						Log.d(TAG, "EMG-Data Notification TRUE !!");
						BluetoothGattDescriptor descriptor_2 = mCharacteristic_emg2.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor_2 != null) {
							descriptor_2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							writeGattDescriptor(descriptor_2);
							Log.d(TAG, "Set descriptor");
						} else {
							Log.d(TAG, "No descriptor");
						}
					}
				}



				mCharacteristic_emg3 = service_emg.getCharacteristic(UUID.fromString(EMG_3_ID));
				if (mCharacteristic_emg3 == null)
					callback_msg = "Not Found EMG-Data Characteristic";
				else
				{
					registered_0 = gatt.setCharacteristicNotification(mCharacteristic_emg3, true);
					if (registered_0 == false)
						Log.d(TAG, "EMG-Data Notification FALSE !!");
					else {
						Log.d(TAG, "EMG-Data Notification TRUE !!");
						BluetoothGattDescriptor descriptor_3 = mCharacteristic_emg3.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor_3 != null) {
							descriptor_3.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							writeGattDescriptor(descriptor_3);
							Log.d(TAG, "Set descriptor");
						} else {
							Log.d(TAG, "No descriptor");
						}
					}
				}
			}
			// service_emg is reused here for the IMU data service.
			service_emg = gatt.getService(UUID.fromString(MYO_IMU_DATA_ID));
			if (service_emg == null)
			{
				Log.e(TAG, "No Myo IMU-Data Service !!");
			}
			else
			{
				Log.d(TAG, "Find Myo IMU-Data Service !!");
				mCharacteristic_imu = service_emg.getCharacteristic(UUID.fromString(IMU_ID));
				if (mCharacteristic_imu == null)
					callback_msg = "Not Found IMU-Data Characteristic";
				else
				{
					registered_0 = gatt.setCharacteristicNotification(mCharacteristic_imu, true);
					if (registered_0 == false)
						Log.d(TAG, "EMG-Data Notification FALSE !!");
					else {
						Log.d(TAG, "EMG-Data Notification TRUE !!");
						BluetoothGattDescriptor descriptor_imu = mCharacteristic_imu.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
						if (descriptor_imu != null) {
							descriptor_imu.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							writeGattDescriptor(descriptor_imu);
							Log.d(TAG, "Set descriptor");
						} else {
							Log.d(TAG, "No descriptor");
						}
					}
				}
			}
			BluetoothGattService service;
			BluetoothGattCharacteristic characteristic;

			service = gatt.getService(UUID.fromString(MYO_CONTROL_ID));
			if (service == null)
			{
				Log.d(TAG, "No Myo Control Service !!");
			}
			else
			{
				Log.d(TAG, "Find Myo Control Service !!");

				characteristic = service.getCharacteristic(UUID.fromString(MYO_INFO_ID));
				if (characteristic != null)
				{
					Log.d(TAG, "Find read Characteristic !!");

					// read right away only if nothing else is pending, otherwise onDescriptorWrite reads it
					readCharacteristicQueue.add(characteristic);
					if (readCharacteristicQueue.size() == 1 && descriptorWriteQueue.size() == 0)
						mBluetoothGatt.readCharacteristic(characteristic);
				}

				mCharacteristic_command = service.getCharacteristic(UUID.fromString(COMMAND_ID));
				if (mCharacteristic_command != null)
				{
					Log.d(TAG, "Find command Characteristic !!");
				}
			}

			// Readiness is signalled even if some services or characteristics were missing; the
			// listener is called directly here, so it must be set before discovery finishes.
			readyToGettingData = true;
			listener.onMyoReady();
			Log.d(TAG, "Launched onMyoReady listener!!");

		}

	}
	public void writeGattDescriptor(BluetoothGattDescriptor d){
		//put the descriptor into the write queue
		descriptorWriteQueue.add(d);
		//if there is only 1 item in the queue, then write it.  If more than 1, we handle asynchronously in onDescriptorWrite
		if(descriptorWriteQueue.size() == 1){
			mBluetoothGatt.writeDescriptor(d);
		}
	}


	/**
	 * A failed write is still popped, so one failure does not stall the rest of the queue.
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
								  BluetoothGattDescriptor descriptor, int status)
	{

		if(status == BluetoothGatt.GATT_SUCCESS)
		{
			Log.d(TAG, "Callback: Wrote GATT Descriptor successfully.");
		}
		else
		{
			Log.d(TAG, "Callback: Error writing GATT Descriptor: "+ status);
		}
		descriptorWriteQueue.remove();  //pop the item that we just finishing writing
		//if there is more to write, do it!
		if(descriptorWriteQueue.size() > 0)
		{
			// Only element() is used here; the descriptor stays at the head until its own callback
			// pops it, which keeps the size checks in writeGattDescriptor correct.
			mBluetoothGatt.writeDescriptor(descriptorWriteQueue.element());
		}
		else if(readCharacteristicQueue.size() > 0)
		{
			// The pending read starts only after the last descriptor write, and again after each
			// later descriptor write callback while the queue is not empty.
			mBluetoothGatt.readCharacteristic(readCharacteristicQueue.element());
		}

	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
	{
		if (status == BluetoothGatt.GATT_SUCCESS)
			Log.d(TAG, "onCharacteristicWrite success");
		else
			Log.d(TAG, "onCharacteristicWrite error: " + status);
	}

	/**
	 * UUID.toString() gives lowercase text and the constants are lowercase, so plain string
	 * equality matches them.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		//reading value registers EMG0 - EMG3 and IMU
		if(EMG_0_ID.equals(characteristic.getUuid().toString())) {
			long systemTime_ms = System.currentTimeMillis();
			emg_data0 = characteristic.getValue();
			// Every notification may send the keep-alive command, so the device is kept awake as
			// long as data flows.
			testSystemTime(systemTime_ms);
		}
		if(EMG_1_ID.equals(characteristic.getUuid().toString()))
		{
			long systemTime_ms = System.currentTimeMillis();
			emg_data1 = characteristic.getValue();
			testSystemTime(systemTime_ms);
		}
		if(EMG_2_ID.equals(characteristic.getUuid().toString()))
		{
			long systemTime_ms = System.currentTimeMillis();
			emg_data2 = characteristic.getValue();
			testSystemTime(systemTime_ms);
		}
		if(EMG_3_ID.equals(characteristic.getUuid().toString()))
		{
			long systemTime_ms = System.currentTimeMillis();
			emg_data3 = characteristic.getValue();
			testSystemTime(systemTime_ms);
			// EMG3 arriving is what triggers batching, so a batch uses whatever EMG0 to EMG2
			// payloads were stored last.
			setEmgsListArray();
		}
		if(IMU_ID.equals(characteristic.getUuid().toString()))
		{
			long systemTime_ms = System.currentTimeMillis();
			imu_data = characteristic.getValue();
			setImuListArray();
			testSystemTime(systemTime_ms);
		}
	}

	public void stopCallback() {
		// The sleep command must be sent before the command characteristic and gatt handle are
		// nulled below, since setMyoControlCommand needs both.
		setMyoControlCommand(commandList.sendNormalSleep());
		descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
		readCharacteristicQueue = new LinkedList<BluetoothGattCharacteristic>();
		connectionState = false;
		readyToGettingData = false;
		gettingDataState = false;
		if (mCharacteristic_command != null)
			mCharacteristic_command = null;
		if (mCharacteristic_emg0 != null)
			mCharacteristic_emg0 = null;
		if (mCharacteristic_emg1 != null)
			mCharacteristic_emg1 = null;
		if (mCharacteristic_emg2 != null)
			mCharacteristic_emg2 = null;
		if (mCharacteristic_emg3 != null)
			mCharacteristic_emg3 = null;
		if (mCharacteristic_imu != null)
			mCharacteristic_imu = null;
		if (mBluetoothGatt != null)
			mBluetoothGatt = null;
	}


	/**
	 * Returns true only when the command characteristic exists, its properties value equals
	 * PROPERTY_WRITE exactly, and writeCharacteristic accepts the request; any other case returns
	 * false without writing.
	 */
	public boolean setMyoControlCommand(byte [] command) {
		if (mCharacteristic_command != null) {
			mCharacteristic_command.setValue(command);
			if (mCharacteristic_command.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE)
				if (mBluetoothGatt.writeCharacteristic(mCharacteristic_command)==true)
					return true;
		}
		return false;
	}

	/**
	 * Example: with the last send at 0 ms, a notification at 10000 ms sends nothing and one at
	 * 10001 ms sends the command and moves the mark to 10001.
	 */
	private void testSystemTime(long systemTime_ms) {
		if (systemTime_ms > last_send_never_sleep_time_ms + NEVER_SLEEP_SEND_TIME) {
			setMyoControlCommand(commandList.sendUnSleep());
			last_send_never_sleep_time_ms = systemTime_ms;
		}
	}



	//--------------------------------
	public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		mBluetoothGatt = bluetoothGatt;
	}
	public boolean isConnected() {
		return connectionState;
	}
	public boolean isReadyToGettingData() {
		return readyToGettingData;
	}
	public boolean isGettingData() {
		return gettingDataState;
	}
	public void setEmgsListArray(){
		if (emg_data0 != null)
			emgs.add(emg_data0);
		if (emg_data1 != null)
			emgs.add(emg_data1);
		if (emg_data2 != null)
			emgs.add(emg_data2);
		emgs.add(emg_data3);

		// Four entries are added per EMG3 notification, less any of EMG0-2 that has delivered
		// nothing yet, so a batch is ready once it holds 16 packets or more: after four of them
		// when all four deliver.
		if(emgs.size() >= SAMPLES_COUNT_EMGS) {
			if (listener != null)
			{
				myoBytes=emgs;
				// myoBytes is the same list object as emgs, so the conversion must finish before
				// emgs.clear() below empties it.
				getArrayFromList();
				listener.onDataRead(dataSensor,selector2);
			}
			// The buffer is cleared even with no listener, so packets are dropped rather than
			// piling up.
			emgs.clear();
		}
	}

	public void setImuListArray(){
		imu.add(imu_data);



		// Each IMU notification adds one packet, so a batch is delivered on every eighth
		// notification.
		if(imu.size() >= SAMPLES_COUNT_IMU) {
			if (listener != null)
			{
				myoBytes=imu;
				getArrayFromList();
				listener.onDataRead(dataSensor,selector2);
			}
			imu.clear();

		}
	}
	public void clearImusEmgsList(){
		imu.clear();
		emgs.clear();
	}
	/**
	 * Turns myoBytes into dataSensor[selector], with rows as channels and columns as time. The
	 * type is chosen from the first packet: length 16 means EMG. For EMG, each 16-byte packet
	 * gives two columns of 8 getByte values, so 16 packets make an 8 x 32 array. For IMU, each
	 * packet gives one column of 10 getUInt16 values, so 8 packets make a 10 x 8 array.
	 */
	private void getArrayFromList() {
		int j, selector, contador, mult;
		if (myoBytes.get(0).length==16){
			selector = 0; // EMGS
			selector2 = selector;
			mult = 2;
		}else {
			selector = 1; // IMU
			mult=1;
			selector2 = selector;
		}
		dataSensor[selector] = new double[numDataSensor[selector]][myoBytes.size() * mult];
		Iterator<byte[]> itr = myoBytes.iterator();
		//Leer matriz de bytes
		contador=0;
		while (itr.hasNext() == true) {
			byte[] muestraIt = itr.next();
			ByteReader sensor_br = new ByteReader();
			sensor_br.setByteData(muestraIt);
			if (selector == 0) {
				for (int k = 0; k < 2; k++) {
					for (j = 0; j < numDataSensor[selector]; j++)
						dataSensor[selector][j][contador] = sensor_br.getByte();
					contador++;
				}
			} else {
				for (j = 0; j < numDataSensor[selector]; j++) {
					// The cast to short keeps the low 16 bits as a signed value before it is
					// stored as a double.
					dataSensor[selector][j][contador] = (short) sensor_br.getUInt16();
				}
				contador++;
			}
		}
	}
	public void startGettingData() {
		// The state flag is set only when the command write was accepted.
		if (mBluetoothGatt == null || !setMyoControlCommand(commandList.sendEmgAndImu())) {
			Log.d(TAG, "False EMG");
		} else {
			gettingDataState = true;
		}
	}

	public void stopGettingData() {
		// The conditions short-circuit: if the unset command fails, the sleep command is not sent.
		if (mBluetoothGatt == null || !setMyoControlCommand(commandList.sendUnsetData()) ||
				!setMyoControlCommand(commandList.sendNormalSleep())) {
			Log.d(TAG, "False Data Stop");
		}
		// State and buffers are reset even when the commands fail, so no partial batch carries
		// over to the next start.
		gettingDataState = false;
		clearImusEmgsList();
	}
	public void vibrateLongMyo() {
		if (mBluetoothGatt == null || setMyoControlCommand(commandList.sendVibration2()) == false) {
			Log.d("E", "False Vibrate");
		}
	}
}
