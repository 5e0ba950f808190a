// Stand-in for the video network driver framework (com.tridium.nvideo.datatypes): which controls a
// camera supports (pan/tilt, zoom, presets, iris, focus).
package com.tridium.nvideo.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoCameraInfo
  extends BStruct
{
  public static final Property supportsPanTilt = newProperty(0, false, null);
  public boolean getSupportsPanTilt() { return getBoolean(supportsPanTilt); }
  public void setSupportsPanTilt(boolean v) { setBoolean(supportsPanTilt, v, null); }
  public static final Property supportsZoom = newProperty(0, false, null);
  public boolean getSupportsZoom() { return getBoolean(supportsZoom); }
  public void setSupportsZoom(boolean v) { setBoolean(supportsZoom, v, null); }
  public static final Property supportsMoveToPreset = newProperty(0, false, null);
  public boolean getSupportsMoveToPreset() { return getBoolean(supportsMoveToPreset); }
  public void setSupportsMoveToPreset(boolean v) { setBoolean(supportsMoveToPreset, v, null); }
  public static final Property supportsStorePreset = newProperty(0, false, null);
  public boolean getSupportsStorePreset() { return getBoolean(supportsStorePreset); }
  public void setSupportsStorePreset(boolean v) { setBoolean(supportsStorePreset, v, null); }
  public static final Property supportsIris = newProperty(0, false, null);
  public boolean getSupportsIris() { return getBoolean(supportsIris); }
  public void setSupportsIris(boolean v) { setBoolean(supportsIris, v, null); }
  public static final Property supportsFocus = newProperty(0, false, null);
  public boolean getSupportsFocus() { return getBoolean(supportsFocus); }
  public void setSupportsFocus(boolean v) { setBoolean(supportsFocus, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoCameraInfo.class);
}
