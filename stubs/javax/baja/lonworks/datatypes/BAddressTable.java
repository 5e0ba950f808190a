// Stand-in for the LonWorks driver framework's address table: a device's address entries (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAddressTable extends BStruct
{
  public BAddressEntry[] getAddresses() { return getChildren(BAddressEntry.class); }

  /** The entry at index, or an empty one. */
  public BAddressEntry getAddressEntry(int index)
  {
    BAddressEntry[] a = getAddresses();
    return index >= 0 && index < a.length ? a[index] : new BAddressEntry();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddressTable.class);
}

