package com.tridium.devkit.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A compressor which uses shifting to compresses integers 
 * and long integers into a smaller memory footprint.
 *
 */
public abstract class NumberCompressor
{
	
	/**
	* Reads what is assumed to be an int.
	*/
	public static int readInt(DataInput in) throws IOException
	{
		// Each byte carries seven value bits, lowest group first. A set high bit means another
		// byte follows.
		byte b = in.readByte();
		int value = b & 0x7F;
		int shift = 7;
		while((b & 0x80) != 0)
		{
			b = in.readByte();
			value |= (b & 0x7F) << shift;
			shift += 7;
		}
		return value;
	}
	
	/**
	* Reads what is assumed to be a long.
	*/
	public static long readLong(DataInput in) throws IOException
	{
		byte b = in.readByte();
		long value = b & 0x7F;
		int shift = 7;
		while((b & 0x80) != 0)
		{
			b = in.readByte();
			// The cast to long comes before the shift. An int shift would lose every group past
			// bit 31.
			value |= (long)(b & 0x7F) << shift;
			shift += 7;
		}
		return value;
	}
	
	/**
	* Writes the given int.
	*/
	public static void writeInt(DataOutput out, int value)  throws IOException
	{
		// Negative values are rejected rather than encoded.
		if (value < 0)
		{
			throw new IllegalArgumentException(value + " is less than zero.");
		}
		// For example, 300 is written as 0xAC then 0x02, and 0 as a single 0x00.
		while (value > 0x7F)
		{
			out.writeByte((value & 0x7F) | 0x80);
			value >>= 7;
		}
		out.writeByte(value);
	}
	
	/**
	* Writes the given long.
	*/
	public static void writeLong(DataOutput out, long value) throws IOException
	{
		if (value < 0)
		{
			throw new IllegalArgumentException(value + " is less than zero.");
		}
		while (value > 0x7F)
		{
			out.writeByte((int)((value & 0x7F) | 0x80));
			value >>= 7;
		}
		out.writeByte((int)value);
	}
	
}
