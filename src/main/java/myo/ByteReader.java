package myo;

/**
 * Reads one Bluetooth LE packet from its first byte on; multi-byte values are little-endian.
 */
public class ByteReader
{
	private byte[] byteData;
	private int index;

	public void setByteData(byte[] data)
	{
		byteData = data;
		index = 0;
	}

	/** The next byte as a signed value. */
	public byte getByte()
	{
		return byteData[index++];
	}

	/** The next two bytes as an unsigned little-endian value. */
	public int getUInt16()
	{
		int value = (byteData[index] & 0xFF) | (byteData[index + 1] & 0xFF) << 8;
		index += 2;
		return value;
	}
}
