package com.tridium.saml.attributes;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Info for a BSAMLPrototypeUserProperty
 */
@NiagaraType
@NiagaraProperty(
  name = "cnOnly",
  type = "boolean",
  defaultValue = "false"
)
public class BSAMLPrototypeInfo
  extends BStruct
  implements BISAMLUserPropertyInfo
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "cnOnly"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>cnOnly</code> property.
 * Whether or not this prototype value should be parsed from DN of a prototype to its CN or not
 * @see #getCnOnly
 * @see #setCnOnly
 */
public static final Property cnOnly = newProperty(0, false, null);

/**
 * Get the <code>cnOnly</code> property.
 * Whether or not this prototype value should be parsed from DN of a prototype to its CN or not
 * @see #cnOnly
 */
public boolean getCnOnly() { return getBoolean(cnOnly); }

/**
 * Set the <code>cnOnly</code> property.
 * Whether or not this prototype value should be parsed from DN of a prototype to its CN or not
 * @see #cnOnly
 */
public void setCnOnly(boolean v) { setBoolean(cnOnly, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
/**
 * When cnOnly is true, BSAMLPrototypeUserProperty reduces each attribute value that parses as an
 * LDAP distinguished name to its CN values. Values that fail to parse as a DN are matched
 * unchanged.
 */
public static final Type TYPE = Sys.loadType(BSAMLPrototypeInfo.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
