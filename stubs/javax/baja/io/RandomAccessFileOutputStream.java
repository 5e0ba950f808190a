// Stand-in for the framework's io (javax.baja.io.RandomAccessFileOutputStream): writes a random
// access file as a stream from an offset.
package javax.baja.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileOutputStream extends OutputStream
{
  public RandomAccessFileOutputStream(RandomAccessFile file, long offset)
  {
    this.file = file;
    this.pos = offset;
  }

  public void write(int b) throws IOException
  {
    file.seek(pos);
    file.write(b);
    pos++;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    file.seek(pos);
    file.write(b, off, len);
    pos += len;
  }

  public long getPosition() { return pos; }

  private final RandomAccessFile file;
  private long pos;
}
