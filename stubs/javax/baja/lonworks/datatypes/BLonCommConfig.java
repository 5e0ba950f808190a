// Stand-in for the LonWorks driver framework's comm config: which link layer the network's comm runs over (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.LonComm;
import javax.baja.lonworks.io.LonLinkLayer;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLonCommConfig extends BStruct
{
  /** The link layer of the comm; none for the plain config. */
  public LonLinkLayer makeLonLinkLayer(LonComm comm, BLonNetwork network) { return null; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonCommConfig.class);
}

