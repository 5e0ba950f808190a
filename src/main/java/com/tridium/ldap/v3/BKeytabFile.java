package com.tridium.ldap.v3;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This struct provides configurable properties for a keytab file
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "keyTabLocation",
  type = "BOrd",
  defaultValue = "BOrd.DEFAULT"
)
public class BKeytabFile
  extends BStruct 
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "keyTabLocation"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code keyTabLocation} property.
   * @see #getKeyTabLocation
   * @see #setKeyTabLocation
   */
  public static final Property keyTabLocation = newProperty(0, BOrd.DEFAULT, null);
  
  /**
   * Get the {@code keyTabLocation} property.
   * @see #keyTabLocation
   */
  public BOrd getKeyTabLocation() { return (BOrd)get(keyTabLocation); }
  
  /**
   * Set the {@code keyTabLocation} property.
   * @see #keyTabLocation
   */
  public void setKeyTabLocation(BOrd v) { set(keyTabLocation, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * This type.
   */
  public static final Type TYPE = Sys.loadType(BKeytabFile.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
