/*
 * Acts as the event extension of an Axis video camera, linking the camera to its event points and
 * the discovery of those points. It holds hidden discovery preferences and a hidden discovery
 * folder, and names the camera, folder and proxy types it works with. Discovery returns a single
 * motion-detected leaf. While the component is running, it reacts to changes in its children:
 * renaming an Axis event proxy point re-enables detection on that proxy, and removing a child
 * closes the parent camera's motion detection stream. Both reactions then hand the change on to
 * the superclass.
 */
package com.tridium.naxisVideo.event;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.ndriver.discover.BINDiscoveryObject;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;
import com.tridium.nvideo.event.BVideoEventDeviceExt;
import com.tridium.videoDriver.videoStream.IVideoStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * BAxisVideoEventCameraExt is the device extension for the Axis Video Event
 * proxy extension.
 * @see com.tridium.naxisVideo.event.BAxisVideoEventFolder
 * @see com.tridium.naxisVideo.event.BAxisVideoEventPointId
 */
public class BAxisVideoEventCameraExt extends BVideoEventDeviceExt {

////////////////////////////////////////////////////////////////
// Property "discoveryPreferences"
////////////////////////////////////////////////////////////////

  public static final Property discoveryPreferences = newProperty(Flags.HIDDEN, new BAxisVideoEventDiscoveryPreferences(), null);

  /**
   * Get the discovery preferences for this device.
   */
  public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
  
  /**
   * Set the discovery preferences for this device.
   */
  public void setDiscoveryPreferences(BNDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

////////////////////////////////////////////////////////////////
// Property "discoveryFolder"
////////////////////////////////////////////////////////////////

  public static final Property discoveryFolder = newProperty(Flags.HIDDEN, new BAxisVideoEventDiscoveryList(), null);

  /**
   * The default value is a BAxisVideoEventDiscoveryList, which extends BFolder, so this cast holds
   * unless the folder has been replaced by another type.
   */
  public BFolder getDiscoveryFolder() { return (BFolder)get(discoveryFolder); }
  
  public void setDiscoveryFolder(BFolder folder) { set(discoveryFolder, folder, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoEventCameraExt.class);

  /**
   * Reports the camera type that this extension pairs with, which is what distinguishes it from
   * the generic video event extension.
   */
  public Type getDeviceType() {   return BAxisVideoCamera.TYPE;  }

  /**
   * Get the folder type.
   */
  public Type getPointFolderType() {    return BAxisVideoEventFolder.TYPE;  }

  /**
   * Get the proxy type.
   */
  public Type getProxyExtType() {    return BAxisVideoEventProxyExt.TYPE;  }

  /**
   * Get the point discovery objects.
   */
  public BINDiscoveryObject[] getDiscoveryObjects(BNDiscoveryPreferences prefs) throws Exception
  {
    // Each call builds a new array holding one fresh motion-detected leaf, so callers never share
    // leaf instances.
    return new BINDiscoveryObject[] { new BAxisVideoEventMDLeaf() };
  }

  /**
   * If the proxy point changes name, try to enable motion detection.
   */
  @Override
  public void renamed(Property property, String oldName, Context cx)
  {
    // When the component is not running, the method returns before super.renamed, so the
    // superclass never sees the rename either.
    if (!isRunning())
      return;
    try
    {
      // Only a control point whose proxy extension is an Axis event proxy triggers detection, and
      // any other child goes straight on to the superclass.
      if (get(property) instanceof BControlPoint
              && ((BControlPoint) get(property)).getProxyExt() instanceof BAxisVideoEventProxyExt)
      {
        BAxisVideoEventProxyExt proxy = (BAxisVideoEventProxyExt) ((BControlPoint) get(property)).getProxyExt();
        proxy.doEnableDetection();
      }
    }
    catch (Exception e)
    {
      // A failure while enabling detection is printed and swallowed, so super.renamed still runs
      // afterwards.
      e.printStackTrace();
    }
    super.renamed(property, oldName, cx);
  }

  @Override
  public void removed(Property property, BValue value, Context cx)
  {
    // As with renames, nothing happens at all while the component is stopped, including the
    // superclass handling.
    if (!isRunning())
      return;
    
    // The cast assumes the parent is an Axis camera, while a null parent passes the cast and is
    // skipped by the check below.
    BAxisVideoCamera axisVideoCamera = (BAxisVideoCamera) getParent();
    try
    {
      axisLog.log(Level.FINE, "Unsubscribe for motion detection events on deleting the event point...");
      if (null != axisVideoCamera){
        IVideoStream videoStream = axisVideoCamera.getMotionDetectionVideoStream();
        if(null != videoStream){
          videoStream.closeVideoStream();
        }
        // Clearing the reference runs even when no stream existed, but an IOException from the
        // close jumps past this line and leaves the old stream set.
        axisVideoCamera.setMotionDetectionVideoStream(null);
      }
    }
    catch (IOException e)
    {
      // The error is only logged, and super.removed below still runs.
      axisLog.log(Level.SEVERE, "Error while closing the RTP stream on event point deletion.", e);
    }
    super.removed(property, value, cx);
  }
  
  /**
   * Shared by all instances under the "NAxisVideo" logger name.
   */
  private static final Logger axisLog = Logger.getLogger("NAxisVideo");
}
