// Stand-in for the LonWorks driver framework's local address: the station's own node (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLocal extends BSimple implements LonAddress
{
  public static final BLocal DEFAULT = new BLocal();
  private BLocal() {}
  public int getAddressType() { return 127; }
  public String encodeToString() { return "local"; }
  public BObject decodeFromString(String s) { return DEFAULT; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocal.class);
}

