// Stand-in for the framework's io (javax.baja.io.RandomAccessFileInputStream): reads a random access
// file as a stream from an offset.
package javax.baja.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream
{
  public RandomAccessFileInputStream(RandomAccessFile file, long offset)
  {
    this.file = file;
    this.pos = offset;
  }

  public int read() throws IOException
  {
    file.seek(pos);
    int b = file.read();
    if (b >= 0) pos++;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    file.seek(pos);
    int n = file.read(b, off, len);
    if (n > 0) pos += n;
    return n;
  }

  public long getPosition() { return pos; }

  private final RandomAccessFile file;
  private long pos;
}
