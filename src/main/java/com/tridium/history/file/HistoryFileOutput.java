/*
 * Adapts a RandomAccessFile to DataOutput by passing each write straight to it, so bytes land at
 * the file pointer and move it forward. Nothing is buffered here, so a seek made before a write
 * takes effect at once.
 */
package com.tridium.history.file;

import java.io.DataOutput;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * HistoryFileOutput is the output of an open history file: it writes at the
 * file's current position (set by the table's seek).
 */
public class HistoryFileOutput
  implements DataOutput
{
  public HistoryFileOutput(RandomAccessFile access, Object owner)
  {
    // Only the file is kept; the owner argument is not stored.
    this.access = access;
  }

  public void write(int b) throws IOException { access.write(b); }
  public void write(byte[] b) throws IOException { access.write(b); }
  public void write(byte[] b, int off, int len) throws IOException { access.write(b, off, len); }
  public void writeBoolean(boolean v) throws IOException { access.writeBoolean(v); }
  public void writeByte(int v) throws IOException { access.writeByte(v); }
  public void writeShort(int v) throws IOException { access.writeShort(v); }
  public void writeChar(int v) throws IOException { access.writeChar(v); }
  public void writeInt(int v) throws IOException { access.writeInt(v); }
  public void writeLong(long v) throws IOException { access.writeLong(v); }
  public void writeFloat(float v) throws IOException { access.writeFloat(v); }
  public void writeDouble(double v) throws IOException { access.writeDouble(v); }
  /**
   * Only the low byte of each char is written, so each character becomes exactly one byte.
   */
  public void writeBytes(String s) throws IOException { access.writeBytes(s); }
  public void writeChars(String s) throws IOException { access.writeChars(s); }
  /**
   * Writes a two-byte length and then modified UTF-8; a string whose encoding exceeds 65535 bytes
   * makes RandomAccessFile throw UTFDataFormatException.
   */
  public void writeUTF(String s) throws IOException { access.writeUTF(s); }

  private final RandomAccessFile access;
}
