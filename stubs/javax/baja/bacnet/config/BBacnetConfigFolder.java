// Stand-in for the BACnet driver's config folder (javax.baja.bacnet.config).
package javax.baja.bacnet.config;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetConfigFolder extends BComponent implements BIBacnetConfigFolder
{
  public BBacnetConfigDeviceExt getConfig()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BBacnetConfigDeviceExt) return (BBacnetConfigDeviceExt)p;
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetConfigFolder.class);
}

