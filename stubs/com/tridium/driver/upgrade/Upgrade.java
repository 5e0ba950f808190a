// Stand-in for the driver framework's upgrade (com.tridium.driver.upgrade): turns objects of an old
// driver module into those of its new module. Upgraders are named in the registry ("upgradeClass"
// defs, module:type) and run by the driver upgrade wizard over a decoded station; the helpers read
// values by slot path from the old object and make new instances by type name.
package com.tridium.driver.upgrade;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

public abstract class Upgrade
{
  /** The "module:Type" specs of the old objects this upgrader takes. */
  public abstract String[] upgradableClasses();

  /** The new object for the old one (newObj: the one made so far, or null); null to leave it. */
  public abstract BValue upgrade(BValue origObj, BValue newObj);

  /** A new instance of the type of the module. */
  protected BValue getInstance(String module, String typeName)
  {
    return (BValue)Sys.getType(module + ":" + typeName).getInstance();
  }

  /** The value at the slot path under the object; null if a slot on the way is missing. */
  protected BValue getValue(BComplex obj, String[] path)
  {
    BValue v = obj;
    for (String name : path)
    {
      if (!(v instanceof BComplex)) return null;
      v = ((BComplex)v).get(name);
      if (v == null) return null;
    }
    return v;
  }

  protected String getString(BComplex obj, String[] path)
  {
    BValue v = getValue(obj, path);
    return v == null ? null : v.toString();
  }

  protected int getInt(BComplex obj, String[] path)
  {
    BValue v = getValue(obj, path);
    return v instanceof javax.baja.sys.BNumber ? ((javax.baja.sys.BNumber)v).getInt() : Integer.parseInt(String.valueOf(v));
  }
}
