// Stand-in for the framework's encoding (javax.baja.io.BIContextEncodable): a simple whose text form
// depends on the context it is encoded for (such as a password, encrypted for its reader).
package javax.baja.io;

import java.io.IOException;

import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public interface BIContextEncodable extends BIObject
{
  String encodeToString(Context cx) throws IOException;
  BObject decodeFromString(String s, Context cx) throws IOException;
}
