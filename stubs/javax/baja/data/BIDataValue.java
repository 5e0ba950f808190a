// Stand-in for the framework's data module (javax.baja.data): the marker for values that can be
// tag values (strings, numbers, booleans, markers, ords, units, ...).
package javax.baja.data;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDataValue
{
  Type TYPE = Sys.loadType(BIDataValue.class);
  Type getType();  /** The value as text (its simple's encoding). */
  default String encodeToString() throws java.io.IOException { return ((javax.baja.sys.BSimple)this).encodeToString(); }

}
