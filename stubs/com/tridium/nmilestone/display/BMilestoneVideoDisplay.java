// Stand-in for the video-management-server camera driver (com.tridium.nmilestone.display, not in
// this tree): a video display (video wall) of the server. The server is a device: the stand-in keeps
// the layout and the camera ords it is told to show.
package com.tridium.nmilestone.display;

import com.tridium.nmilestone.display.enums.BMilestoneDisplayLayoutTypesEnum;
import com.tridium.videoDriver.display.BIVideoDisplay;
import com.tridium.videoDriver.display.BIVideoDisplayDeviceExt;
import com.tridium.videoDriver.display.BIVideoDisplayLayout;
import com.tridium.videoDriver.display.BVideoDisplayMultistream;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BMilestoneVideoDisplay
  extends BComponent
  implements BIVideoDisplay
{
  public static final Property currentLayout = newProperty(0, BMilestoneDisplayLayoutTypesEnum.grid2x2, null);
  public BIVideoDisplayLayout getCurrentLayout() { return (BIVideoDisplayLayout)get(currentLayout); }

  public static final Property cameras = newProperty(0, BOrdList.NULL, null);
  public BOrdList getCameras() { return (BOrdList)get(cameras); }

  public static final Property playbackTime = newProperty(0, BAbsTime.NULL, null);

  public static final Property videoDisplayMultistream = newProperty(0, new BVideoDisplayMultistream(), null);
  public BVideoDisplayMultistream getVideoDisplayMultistream() { return (BVideoDisplayMultistream)get(videoDisplayMultistream); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMilestoneVideoDisplay.class);

  public BIVideoDisplayDeviceExt getDisplayDeviceExt() { return null; }
  public void gotoPlaybackTime(BAbsTime time) { set(playbackTime, time, null); }
  public void switchToLayout(BIVideoDisplayLayout layout) { set(currentLayout, (BMilestoneDisplayLayoutTypesEnum)layout, null); }
  public void mapCamerasToLayout(BOrd[] ords, BIVideoDisplayLayout layout)
  {
    switchToLayout(layout);
    mapCamerasToCurrentLayout(ords);
  }
  public void mapCamerasToCurrentLayout(BOrd[] ords) { set(cameras, BOrdList.make(ords), null); }
}
