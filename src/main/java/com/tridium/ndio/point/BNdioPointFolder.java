/*
 * Relays control-point additions and removals in this folder to the owning BNdioPointDeviceExt
 * while the folder is running. Each event first runs the inherited BPointFolder handling, then
 * passes only children whose type is BControlPoint to handlePointAdded or handlePointRemoved.
 */
package com.tridium.ndio.point;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNdioPointFolder extends BPointFolder
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the Type for this object.
   */
  public Type getType() { return TYPE; }
  /**
   * Type
   */
  public static final Type TYPE = Sys.loadType(BNdioPointFolder.class);

  public BNdioPointFolder()
  {
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void added(Property property, Context context)
  {
    super.added(property, context);
    // The cast to BNdioPointDeviceExt throws ClassCastException if the folder sits under any other
    // device extension.
    if ( isRunning() && property.getType().is(BControlPoint.TYPE) )
    {
      BNdioPointDeviceExt dext = (BNdioPointDeviceExt)getDeviceExt();
      dext.handlePointAdded((BControlPoint)get(property));
    }
  }

  public void removed(Property property, BValue oldValue, Context context)
  {
    super.removed(property, oldValue, context);
    if ( isRunning() && property.getType().is(BControlPoint.TYPE) )
    {
      BNdioPointDeviceExt dext = (BNdioPointDeviceExt)getDeviceExt();
      // The slot is already gone at this point, so the removed point is taken from oldValue rather
      // than from get(property).
      dext.handlePointRemoved((BControlPoint)oldValue);
    }
  }
}
