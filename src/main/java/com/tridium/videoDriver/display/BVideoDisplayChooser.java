package com.tridium.videoDriver.display;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Struct that pairs an ord to one video display with an ord to the video system it belongs to.
 * Both default to BOrd.NULL, so readers must treat a NULL ord as "nothing chosen" before resolving
 * it.
 */
public class BVideoDisplayChooser extends BStruct
{

  /*
 [
 {
 "name": "videoDisplayOrd",
 "type": "BOrd",
 "default": "BOrd.NULL"
 },
 {
   "name": "videoSystemOrd",
   "type": "BOrd",
   "default": "BOrd.NULL"
 }
 ]
 */

  //region Property "videoDisplayOrd"

  /**
   * Slot for the {@code videoDisplayOrd} property.
   * @see #getVideoDisplayOrd
   * @see #setVideoDisplayOrd
   */
  public static final Property videoDisplayOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code videoDisplayOrd} property.
   * @see #videoDisplayOrd
   */
  public BOrd getVideoDisplayOrd() { return (BOrd)get(videoDisplayOrd); }

  /**
   * Set the {@code videoDisplayOrd} property.
   * @see #videoDisplayOrd
   */
  public void setVideoDisplayOrd(BOrd v) { set(videoDisplayOrd, v, null); }

  //endregion Property "videoDisplayOrd"

  //region Property "videoSystemOrd"

  /**
   * Slot for the {@code videoSystemOrd} property.
   * @see #getVideoSystemOrd
   * @see #setVideoSystemOrd
   */
  public static final Property videoSystemOrd = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code videoSystemOrd} property.
   * @see #videoSystemOrd
   */
  public BOrd getVideoSystemOrd() { return (BOrd)get(videoSystemOrd); }

  /**
   * Set the {@code videoSystemOrd} property.
   * @see #videoSystemOrd
   */
  public void setVideoSystemOrd(BOrd v) { set(videoSystemOrd, v, null); }

  //endregion Property "videoSystemOrd"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Returned by getType. It lets the framework find both ord properties and their BOrd.NULL
   * defaults.
   */
  public static final Type TYPE = Sys.loadType(BVideoDisplayChooser.class);

}
