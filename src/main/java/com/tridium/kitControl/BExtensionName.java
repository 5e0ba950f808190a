package com.tridium.kitControl;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct providing a generic container to identify extension.
 *
 */
public class BExtensionName
  extends BStruct
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code extensionName} property.
   * @see #getExtensionName
   * @see #setExtensionName
   */
  public static final Property extensionName = newProperty(0, "", null);

  /**
   * Get the {@code extensionName} property.
   * @see #extensionName
   */
  public String getExtensionName() { return getString(extensionName); }

  /**
   * Set the {@code extensionName} property.
   * @see #extensionName
   */
  public void setExtensionName(String v) { setString(extensionName, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The type is registered with the framework as it is for every other kit type.
   */
  public static final Type TYPE = Sys.loadType(BExtensionName.class);

  /**
   * This is a convenience constructor that sets the name in one step. The no-argument constructor
   * stays in place for the framework.
   */
  public BExtensionName(String s) {
    // The name is set through the property setter, so it is stored as a slot value, not as a
    // field.
    setExtensionName(s);
  }

  /**
   * Constructor.
   */
  public BExtensionName() {}
}
