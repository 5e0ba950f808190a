// Stand-in for the framework's data module (javax.baja.data): the marker for values that can be
// tag values (strings, numbers, booleans, markers, ords, units, ...).
package javax.baja.data;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDataValue
  extends javax.baja.sys.BIObject
{
  Type TYPE = Sys.loadType(BIDataValue.class);
  Type getType();  /** The value as text (its simple's encoding). */
  default String encodeToString() throws java.io.IOException { return ((javax.baja.sys.BSimple)this).encodeToString(); }
  /** The value as text for display. */
  default String toString(javax.baja.sys.Context cx) { return ((javax.baja.sys.BObject)this).toString(cx); }
  /** A value of this type decoded from text (a simple's decoding). */
  default javax.baja.sys.BObject decodeFromString(String s) throws java.io.IOException { return ((javax.baja.sys.BSimple)this).decodeFromString(s); }

}
