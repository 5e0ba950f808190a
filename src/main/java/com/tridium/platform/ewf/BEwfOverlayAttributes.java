package com.tridium.platform.ewf;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Component that carries the enable state, boot command and RAM usage of an overlay as three
 * properties.
 */
public class BEwfOverlayAttributes extends BComponent
{               

  public BEwfOverlayAttributes() {}

  /**
   * Sets each property in turn through its setter, so each set goes through the normal component
   * property path.
   */
  public BEwfOverlayAttributes(BEwfEnableState enableState, BEwfBootCommand bootCommand, double ramUsage)
  {
    // The no-argument constructor leaves the property defaults, which are unknown, unknown and
    // 0.0.
    setEnableState(enableState);
    setBootCommand(bootCommand);
    setRamUsage(ramUsage);
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////               

  /**
   * Property for enableState.
   * @see #getEnableState
   * @see #setEnableState
   */
  public static final Property enableState = newProperty(3, BEwfEnableState.unknown,null);

  /**
   * Get the {@code enableState} property.
   * @see #enableState
   */
  public BEwfEnableState getEnableState() { return (BEwfEnableState)get(enableState); }

  /**
   * Set the {@code enableState} property.
   * @see #enableState
   */
  public void setEnableState(BEwfEnableState v) { set(enableState,v,null); }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////               

  /**
   * Property for bootCommand.
   * @see #getBootCommand
   * @see #setBootCommand
   */
  public static final Property bootCommand = newProperty(3, BEwfBootCommand.unknown,null);

  /**
   * Get the {@code bootCommand} property.
   * @see #bootCommand
   */
  public BEwfBootCommand getBootCommand() { return (BEwfBootCommand)get(bootCommand); }

  /**
   * Set the {@code bootCommand} property.
   * @see #bootCommand
   */
  public void setBootCommand(BEwfBootCommand v) { set(bootCommand,v,null); }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////               

  /**
   * Property for ramUsage.
   * @see #getRamUsage
   * @see #setRamUsage
   */
  public static final Property ramUsage = newProperty(3, 0.0,BFacets.makeNumeric(3));

  /**
   * Get the {@code ramUsage} property.
   * @see #ramUsage
   */
  public double getRamUsage() { return getDouble(ramUsage); }

  /**
   * Set the {@code ramUsage} property.
   * @see #ramUsage
   */
  public void setRamUsage(double v) { setDouble(ramUsage,v,null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * Property flags are 3 on all three properties, and ramUsage is shown with three decimal places
   * through its numeric facet.
   */
  public static final Type TYPE = Sys.loadType(BEwfOverlayAttributes.class);

}
