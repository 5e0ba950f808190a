/*
 * Groups the proxy point entries for the module's physical inputs and outputs as frozen properties
 * of one component. There are two digital inputs, eight supervised digital inputs and eight relay
 * outputs, eighteen in all. Each property's default is a new BNrioIOPointEntry built from an IO
 * type and a channel number. The channel numbers start at 1 within each type, so a property name's
 * suffix matches the number passed in. Every getter casts the stored value back to
 * BNrioIOPointEntry. Every setter passes a null context.
 */
package com.tridium.nrio.components;

import com.tridium.nrio.enums.BNrioIoTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ModulePoints contains the BNrioIOPointEntry proxy points for each physical input and output
 * that exists on the NRIO. 
 */
public class BInputOutputModulePoints extends BComponent
{
  /**
   * Digital inputs 1 and 2. Flags are 0 and facets null, the same as every property here.
   */
  public static final Property di1  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.digitalInput, 1), null); 
  public BNrioIOPointEntry getDi1() { return (BNrioIOPointEntry)get(di1); } 
  public void setDi1(BNrioIOPointEntry v) { set(di1, v, null); } 
  public static final Property di2  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.digitalInput, 2), null); 
  public BNrioIOPointEntry getDi2() { return (BNrioIOPointEntry)get(di2); } 
  public void setDi2(BNrioIOPointEntry v) { set(di2, v, null); } 
  /**
   * Supervised digital inputs 1 through 8. Each entry gets the supervisedDigitalInput type and the
   * channel number matching its name. Adding a channel means adding a property, getter and setter
   * in the same pattern.
   */
  public static final Property sdi1 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 1), null); 
  public BNrioIOPointEntry getSdi1() { return (BNrioIOPointEntry)get(sdi1); } 
  public void setSdi1(BNrioIOPointEntry v) { set(sdi1, v, null); } 
  public static final Property sdi2 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 2), null); 
  public BNrioIOPointEntry getSdi2() { return (BNrioIOPointEntry)get(sdi2); } 
  public void setSdi2(BNrioIOPointEntry v) { set(sdi2, v, null); } 
  public static final Property sdi3 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 3), null); 
  public BNrioIOPointEntry getSdi3() { return (BNrioIOPointEntry)get(sdi3); } 
  public void setSdi3(BNrioIOPointEntry v) { set(sdi3, v, null); } 
  public static final Property sdi4 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 4), null); 
  public BNrioIOPointEntry getSdi4() { return (BNrioIOPointEntry)get(sdi4); } 
  public void setSdi4(BNrioIOPointEntry v) { set(sdi4, v, null); } 
  public static final Property sdi5 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 5), null); 
  public BNrioIOPointEntry getSdi5() { return (BNrioIOPointEntry)get(sdi5); } 
  public void setSdi5(BNrioIOPointEntry v) { set(sdi5, v, null); } 
  public static final Property sdi6 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 6), null); 
  public BNrioIOPointEntry getSdi6() { return (BNrioIOPointEntry)get(sdi6); } 
  public void setSdi6(BNrioIOPointEntry v) { set(sdi6, v, null); } 
  public static final Property sdi7 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 7), null); 
  public BNrioIOPointEntry getSdi7() { return (BNrioIOPointEntry)get(sdi7); } 
  public void setSdi7(BNrioIOPointEntry v) { set(sdi7, v, null); } 
  public static final Property sdi8 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 8), null); 
  public BNrioIOPointEntry getSdi8() { return (BNrioIOPointEntry)get(sdi8); } 
  public void setSdi8(BNrioIOPointEntry v) { set(sdi8, v, null); } 
  /**
   * Relay outputs 1 through 8, numbered 1 to 8 under the relayOutput type. The relay numbers
   * repeat the numbers used by the supervised inputs, so the IO type and the channel number
   * together tell entries apart.
   */
  public static final Property ro1  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 1), null); 
  public BNrioIOPointEntry getRo1() { return (BNrioIOPointEntry)get(ro1); } 
  public void setRo1(BNrioIOPointEntry v) { set(ro1, v, null); } 
  public static final Property ro2  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 2), null); 
  public BNrioIOPointEntry getRo2() { return (BNrioIOPointEntry)get(ro2); } 
  public void setRo2(BNrioIOPointEntry v) { set(ro2, v, null); } 
  public static final Property ro3  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 3), null); 
  public BNrioIOPointEntry getRo3() { return (BNrioIOPointEntry)get(ro3); } 
  public void setRo3(BNrioIOPointEntry v) { set(ro3, v, null); } 
  public static final Property ro4  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 4), null); 
  public BNrioIOPointEntry getRo4() { return (BNrioIOPointEntry)get(ro4); } 
  public void setRo4(BNrioIOPointEntry v) { set(ro4, v, null); } 
  public static final Property ro5  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 5), null); 
  public BNrioIOPointEntry getRo5() { return (BNrioIOPointEntry)get(ro5); } 
  public void setRo5(BNrioIOPointEntry v) { set(ro5, v, null); } 
  public static final Property ro6  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 6), null); 
  public BNrioIOPointEntry getRo6() { return (BNrioIOPointEntry)get(ro6); } 
  public void setRo6(BNrioIOPointEntry v) { set(ro6, v, null); } 
  public static final Property ro7  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 7), null); 
  public BNrioIOPointEntry getRo7() { return (BNrioIOPointEntry)get(ro7); } 
  public void setRo7(BNrioIOPointEntry v) { set(ro7, v, null); } 
  public static final Property ro8  = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 8), null); 
  public BNrioIOPointEntry getRo8() { return (BNrioIOPointEntry)get(ro8); } 
  public void setRo8(BNrioIOPointEntry v) { set(ro8, v, null); } 


  /**
   * Returns the type registered for this class, so the framework treats instances as this
   * component type.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Loaded once when the class initializes. It must stay in step with the class passed to
   * Sys.loadType.
   */
  public static final Type TYPE = Sys.loadType(BInputOutputModulePoints.class);


}
