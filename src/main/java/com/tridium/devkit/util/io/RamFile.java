/*
 * Loads a whole file into a byte array and lets callers read and overwrite single bytes at one
 * movable index, then writes the full array back with writeAll. Only byte and boolean reads and
 * writes are supported, and every other DataInput or DataOutput method throws
 * IllegalStateException. The array keeps the file's length from construction, so the content can
 * be changed in place but never grows.
 */
package com.tridium.devkit.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A fast DataOutput. Suitable for random access to small files.
 *
 */
public class RamFile implements DataInput, DataOutput
{

 	/**
 	 * Only the array bounds limit this: reading at or past length() throws
 	 * ArrayIndexOutOfBoundsException.
 	 */
 	public byte readByte() throws IOException { return bytes[idx++]; }
	/**
	 * Any nonzero byte reads as true, which matches the 1 or 0 that writeBoolean stores.
	 */
	public boolean readBoolean() throws IOException { return readByte() != 0; }

	/**
	 * Overwrites the byte in place and advances idx. Because the array never grows, writing past
	 * the original length throws ArrayIndexOutOfBoundsException. NumberCompressor's methods need
	 * only readByte and writeByte, which both work here.
	 */
	public void writeByte(int v) throws IOException { bytes[idx++] = (byte)v; }

	// this possitions the data pointer (file index into byte array)
 	public void seek(long pos) throws IOException {	idx = (int)pos; }
 	
 	// finished with this RamFile
 	public void close() throws IOException
 	{
 		// After this, length, reads and writes fail with NullPointerException.
 		bytes = null;
 	}

	// this returns the data pointer 
 	public long getFilePointer() throws IOException  { return idx; } 	 
	// this returns the length of this RamFile
 	public long length()   throws IOException { return bytes.length; } 	

 	// write bytes out to the file
 	public void writeAll() throws IOException
 	{
 		// Each call opens a new handle and writes the whole array from offset 0, so every byte is
 		// written again whether or not it changed. idx is left as it was.
 		RandomAccessFile raf = new RandomAccessFile(file, "rw");
 		raf.write(bytes);
 		raf.close();
 	}

 	/**
 	 * The file must already exist, because mode "r" does not create one. Its length is cast to
 	 * int, so the whole content has to fit in one array.
 	 */
 	public RamFile(File file) throws IOException
 	{
 		this.file = file;
 		RandomAccessFile raf = new RandomAccessFile(file, "r");
 		bytes = new byte[(int)raf.length()];
		raf.read(bytes);
 		raf.close();
		// Reads and writes share this single index, and seek moves it for both.
		idx = 0;
 	}

  	// not used
 	public void readFully(byte[] b) throws IOException { throw new IllegalStateException(); }
 	public void readFully(byte[] b, int off, int len) throws IOException { throw new IllegalStateException(); }
 	public int skipBytes(int n) throws IOException { throw new IllegalStateException(); }
 	public int readUnsignedByte() throws IOException { throw new IllegalStateException(); }
 	public short readShort() throws IOException { throw new IllegalStateException(); }
 	public int readUnsignedShort() throws IOException { throw new IllegalStateException(); }
 	public char readChar() throws IOException { throw new IllegalStateException(); }
 	public int readInt() throws IOException { throw new IllegalStateException(); }
 	public long readLong() throws IOException { throw new IllegalStateException(); }
 	public float readFloat() throws IOException { throw new IllegalStateException(); }
 	public double readDouble() throws IOException { throw new IllegalStateException(); }
 	public String readLine() throws IOException { throw new IllegalStateException(); }
 	public String readUTF() throws IOException { throw new IllegalStateException(); }

 	public void writeLong(long v) throws IOException { throw new IllegalStateException(); }
 	public void writeUTF(String str) throws IOException { throw new IllegalStateException(); }
 	public void writeInt(int v) throws IOException { throw new IllegalStateException(); }
 	public void write(int b) throws IOException { throw new IllegalStateException(); }
 	public void write(byte[] b) throws IOException { throw new IllegalStateException(); }
 	public void write(byte[] b, int off, int len) throws IOException { throw new IllegalStateException(); }
 	public void writeBoolean(boolean v) throws IOException { writeByte(v ? 1 : 0); }
 	public void writeShort(int v) throws IOException { throw new IllegalStateException(); }
 	public void writeChar(int v) throws IOException { throw new IllegalStateException(); }
 	public void writeFloat(float v) throws IOException { throw new IllegalStateException(); }
 	public void writeDouble(double v) throws IOException { throw new IllegalStateException(); }
 	public void writeBytes(String s) throws IOException { throw new IllegalStateException(); }
 	public void writeChars(String s) throws IOException { throw new IllegalStateException(); }

 	/**
 	 * The file is kept only so writeAll can write the array back to it.
 	 */
 	private File file;
 	private byte[] bytes;
 	private int idx;
}
