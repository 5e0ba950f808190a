// Stand-in for the framework's utilities (javax.baja.nre.util): a growable byte buffer.
package javax.baja.nre.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteBuffer extends ByteArrayOutputStream
{
  public ByteBuffer() {}

  public ByteBuffer(int initialSize) { super(Math.max(initialSize, 32)); }

  /** Appends everything left on the stream. */
  public void readToEnd(InputStream in) throws IOException
  {
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; ) write(b, 0, n);
  }
}
