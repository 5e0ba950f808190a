// Stand-in for the template module's application install specs (com.tridium.template.application):
// what an application template install is asked to do: upgrade or install, keep values, the
// template file and the optional parts chosen.
package com.tridium.template.application;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BApplicationInstallSpecs
  extends BStruct
{
  public static final Property isUpgrade = newProperty(0, false, null);
  public static final Property keepValues = newProperty(0, false, null);
  public static final Property templateFileOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getTemplateFileOrd() { return (BOrd)get(templateFileOrd); }
  public static final Property optionals = newProperty(0, BOrdList.DEFAULT, null);

  public static BApplicationInstallSpecs make(boolean upgrade, boolean keep, BOrd file, BOrdList optionalParts)
  {
    BApplicationInstallSpecs s = new BApplicationInstallSpecs();
    s.setBoolean(isUpgrade, upgrade, null);
    s.setBoolean(keepValues, keep, null);
    s.set(templateFileOrd, file, null);
    s.set(optionals, optionalParts, null);
    return s;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BApplicationInstallSpecs.class);
}
