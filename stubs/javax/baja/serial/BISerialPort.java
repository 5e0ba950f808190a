// Stand-in for the framework's serial port (javax.baja.serial): an open port, read and written as
// two streams.
package javax.baja.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BISerialPort
{
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
  void close();

  /** Makes reads wait at most the given milliseconds for data (then they return 0). */
  void enableReceiveTimeout(int timeout);
}
