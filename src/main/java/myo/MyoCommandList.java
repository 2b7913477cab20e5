package myo;

/**
 * Commands for the Myo's command characteristic, each framed as
 * [command, payload size, payload...].
 */
public class MyoCommandList
{
	private static final byte COMMAND_SET_MODE   = 0x01;
	private static final byte COMMAND_VIBRATION2 = 0x07;
	private static final byte COMMAND_SLEEP_MODE = 0x09;

	private static final byte EMG_MODE_NONE      = 0x00;
	private static final byte EMG_MODE_SEND_EMG  = 0x02;
	private static final byte IMU_MODE_NONE      = 0x00;
	private static final byte IMU_MODE_SEND_DATA = 0x01;
	private static final byte CLASSIFIER_OFF     = 0x00;

	private static final byte SLEEP_NORMAL       = 0x00;
	private static final byte SLEEP_NEVER        = 0x01;

	private static final int LONG_VIBRATION_MS = 1000;

	public byte[] sendEmgAndImu()
	{
		return new byte[] { COMMAND_SET_MODE, 3, EMG_MODE_SEND_EMG, IMU_MODE_SEND_DATA, CLASSIFIER_OFF };
	}

	public byte[] sendUnsetData()
	{
		return new byte[] { COMMAND_SET_MODE, 3, EMG_MODE_NONE, IMU_MODE_NONE, CLASSIFIER_OFF };
	}

	public byte[] sendUnSleep()
	{
		return new byte[] { COMMAND_SLEEP_MODE, 1, SLEEP_NEVER };
	}

	public byte[] sendNormalSleep()
	{
		return new byte[] { COMMAND_SLEEP_MODE, 1, SLEEP_NORMAL };
	}

	/**
	 * Six steps of (duration in ms as little-endian uint16, strength 0 to 255): one long step at
	 * full strength, the other five zero.
	 */
	public byte[] sendVibration2()
	{
		byte[] command = new byte[2 + 6 * 3];
		command[0] = COMMAND_VIBRATION2;
		command[1] = 6 * 3;
		command[2] = (byte) (LONG_VIBRATION_MS & 0xFF);
		command[3] = (byte) (LONG_VIBRATION_MS >> 8);
		command[4] = (byte) 0xFF;
		return command;
	}
}
