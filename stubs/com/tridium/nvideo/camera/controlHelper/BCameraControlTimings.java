// Stand-in for the video network driver framework (com.tridium.nvideo.camera.controlHelper): how
// long a camera keeps moving, focusing, opening the iris or zooming for one control request.
package com.tridium.nvideo.camera.controlHelper;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCameraControlTimings
  extends BStruct
{
  public static final Property moveInterval = newProperty(0, BRelTime.make(500L), null);
  public BRelTime getMoveInterval() { return (BRelTime)get(moveInterval); }
  public static final Property focusInterval = newProperty(0, BRelTime.make(500L), null);
  public BRelTime getFocusInterval() { return (BRelTime)get(focusInterval); }
  public static final Property irisInterval = newProperty(0, BRelTime.make(500L), null);
  public BRelTime getIrisInterval() { return (BRelTime)get(irisInterval); }
  public static final Property zoomInterval = newProperty(0, BRelTime.make(500L), null);
  public BRelTime getZoomInterval() { return (BRelTime)get(zoomInterval); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCameraControlTimings.class);
}
