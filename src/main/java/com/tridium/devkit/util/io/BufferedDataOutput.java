/*
 * Buffers writes of bytes, longs, ints, booleans and modified-UTF strings in memory and moves them
 * to a RandomAccessFile in chunks. Each supported write goes through a DataOutputStream over a
 * ByteArrayOutputStream, then checkBuffer copies the buffer to the file once it grows past
 * maxBufSize. Every other DataOutput method throws IllegalStateException. close writes whatever is
 * still buffered before closing the file, and length counts both stored and pending bytes.
 */
package com.tridium.devkit.util.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A Buffered DataOutput.
 *
 */
public class BufferedDataOutput implements DataOutput
{
	/**
	 * The value is encoded into the in-memory stream first; the file is touched only if
	 * checkBuffer finds the buffer over its limit.
	 */
	public void writeByte(int v) throws IOException
	{
		ds.writeByte(v);
		checkBuffer();
	}
	public void writeLong(long v) throws IOException
	{
		ds.writeLong(v);
		checkBuffer();
	}
	public void writeUTF(String str) throws IOException
	{
		ds.writeUTF(str);
		checkBuffer();
	}
	public void writeInt(int v) throws IOException
	{
		ds.writeInt(v);
		checkBuffer();
	}
	public void writeBoolean(boolean v) throws IOException
	{
		ds.writeBoolean(v);
		checkBuffer();
	}

	/**
	 * These DataOutput methods are not supported and throw instead of writing, so callers may only
	 * use the five methods above.
	 */
	public void write(int b) throws IOException { throw new IllegalStateException(); }
	public void write(byte[] b) throws IOException { throw new IllegalStateException(); }
	public void write(byte[] b, int off, int len) throws IOException { throw new IllegalStateException(); }
	public void writeShort(int v) throws IOException { throw new IllegalStateException(); }
	public void writeChar(int v) throws IOException { throw new IllegalStateException(); }
	public void writeFloat(float v) throws IOException { throw new IllegalStateException(); }
	public void writeDouble(double v) throws IOException { throw new IllegalStateException(); }
	public void writeBytes(String s) throws IOException { throw new IllegalStateException(); }
	public void writeChars(String s) throws IOException { throw new IllegalStateException(); }

 	public BufferedDataOutput(File f, boolean reset, int maxBufferSize) throws IOException
 	{
 		file = f;
 		maxBufSize = maxBufferSize;
 		// With reset the old file is deleted, so the RandomAccessFile below creates an empty one.
 		if (reset && f.exists())
 			f.delete();
 		raf = new RandomAccessFile(f, "rw");
 		bs = new ByteArrayOutputStream();
 		ds = new DataOutputStream(bs);
 	}

 	public void close() throws IOException
 	{
 		// Pending bytes must be written before raf is closed or they are lost; afterwards ds and
 		// bs are null, so any further write fails with a NullPointerException.
 		if (bs.size() > 0)
 			raf.write(bs.toByteArray());
 		raf.close();
 		ds = null;
 		bs = null;
 	}

 	public long length() throws IOException
 	{
 		// Bytes still in the buffer count toward the length even though they are not yet in the
 		// file.
 		return raf.length() + bs.size();
 	}
 	private void checkBuffer() throws IOException
 	{
 		// The test is strict and runs after the write, so with maxBufSize 1024 a buffer of 1024
 		// bytes stays in memory and the next writeInt (1028 bytes) flushes it; one writeUTF can
 		// overshoot the limit by up to 65537 bytes.
 		if (bs.size() > maxBufSize)
 		{
 			byte[] data = bs.toByteArray();
 			raf.write(data);
 			ds = null;
 			bs = null;
 			data = null;
 			System.gc();
 			// New streams replace the flushed ones, so the next write starts from an empty buffer.
 			bs = new ByteArrayOutputStream();
 			ds = new DataOutputStream(bs);
 		}
 	}
 	private File file;
 	private int maxBufSize;
 	private RandomAccessFile raf;
 	private ByteArrayOutputStream bs;
 	private DataOutputStream ds;
}
