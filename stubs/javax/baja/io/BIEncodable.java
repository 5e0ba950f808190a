// Stand-in for the framework's io (javax.baja.io.BIEncodable): a value that writes itself to and reads
// itself from a binary stream.
package javax.baja.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;

public interface BIEncodable
{
  javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BIEncodable.class);

  void encode(DataOutput out) throws IOException;
  BObject decode(DataInput in) throws IOException;
  /** The value as text; values with no text form throw. */
  default String encodeToString() throws IOException { throw new IOException(getClass().getName() + " has no text form"); }
  default BObject decodeFromString(String s) throws IOException { throw new IOException(getClass().getName() + " has no text form"); }
}
