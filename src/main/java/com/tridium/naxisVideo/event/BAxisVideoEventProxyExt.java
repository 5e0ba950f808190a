/*
 * Proxy extension that links a control point to motion events from its camera. It holds the event
 * configuration and a flag for enabling detection at start-up. When the extension starts, it
 * clears the stale state and, if the flag is set, enables detection. Detection is switched on or
 * off by posting a runnable to the camera's network, so the work runs in the background and not on
 * the caller's thread. Reads do nothing and writes always fail, so these points are read-only.
 */
package com.tridium.naxisVideo.event;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.BAxisVideoNetwork;
import com.tridium.naxisVideo.event.enableEvents.AxisEnableDetectionRunnable;
import com.tridium.ndriver.util.SfUtil;
import com.tridium.nvideo.event.BVideoEventProxyExt;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisVideoEventProxyExt is the base proxy extension used to link 
 * AXIS™ Camera events to Niagara proxy points.
 * 
 * @see com.tridium.nvideo.event.BVideoEventProxyExt
 */
public class BAxisVideoEventProxyExt
  extends BVideoEventProxyExt
{

////////////////////////////////////////////////////////////////
// Property "pointId"
////////////////////////////////////////////////////////////////

  /*
  * Contains the event configuration for this proxy point
  */
  public static final Property pointId = newProperty(0, new BAxisVideoEventPointId(), null);

  /**
   * Returns the event configuration; getEventTypeEnum and the motion-detected leaf both use it.
   */
  public BAxisVideoEventPointId getPointId() { return (BAxisVideoEventPointId)get(pointId); }
  
  public void setPointId(BAxisVideoEventPointId v) { set(pointId, v, null); }

////////////////////////////////////////////////////////////////
// Property "enableDetectionOnBoot"
////////////////////////////////////////////////////////////////

/**
 * this flag indicates whether to enable the detection of motions of the event proxy points
 */
  public static final Property enableDetectionOnBoot = newProperty(0, true, SfUtil.incl("ed.un"));

  /**
   * When true, videoProxyExtStarted enables detection.
   */
  public boolean getEnableDetectionOnBoot() { return getBoolean(enableDetectionOnBoot); }
 
  public void setEnableDetectionOnBoot(boolean v) { setBoolean(enableDetectionOnBoot, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAxisVideoEventProxyExt.class);

  /**
   * Left empty, so detection is switched through doEnableDetection and doDisableDetection rather
   * than here.
   */
  @Override
  protected void implEnableDetection(boolean onOff) throws Exception
  {
  }
  
        /**
         * No work on unsubscribe; values are not polled from the camera here.
         */
        @Override
        public void readUnsubscribed(Context cx) throws Exception
        {
        }

        /**
         * No work on subscribe either; it is synchronized like the base hook but holds no state.
         */
        @Override
        public synchronized void readSubscribed(Context cx) throws Exception
        {
        	
        }

        /**
         * Every write attempt throws, so the point cannot be commanded.
         */
        @Override
        public boolean write(Context cx) throws Exception
        {
          throw new BajaRuntimeException("BMilestoneEventProxyExt " + this.getDisplayName(cx) + " is not writeable");
        }

  /**
   * Reports whatever type the point id holds: customEvent by default, or motionStarted after the
   * motion-detected leaf updates the point.
   */
  @Override
  public BVideoEventTypesEnum getEventTypeEnum()
  {
    return getPointId().getNiagaraEventType();
  }

  /**
   * Pairs this proxy extension with the camera device extension.
   */
  @Override
  public Type getDeviceExtType()
  {
    return BAxisVideoEventCameraExt.TYPE;
  }

  /**
   * Start-up hook: clears the stale state first so the point shows as valid, then optionally turns
   * detection on.
   */
  @Override
  public void videoProxyExtStarted()
  {
    setStale(false, null);
    if(getEnableDetectionOnBoot()){
      enableDetection();
    }
  }

  /**
   * Called by the camera extension when an event point is renamed.
   */
  public void doEnableDetection(){
      // Both casts assume the camera and its network are this driver's types and throw
      // ClassCastException otherwise.
      BAxisVideoCamera avCamera = (BAxisVideoCamera) getVideoCamera();
      AxisEnableDetectionRunnable enableDetectionInBackground =
              new AxisEnableDetectionRunnable(avCamera, this, true);
      BAxisVideoNetwork avNetwork = (BAxisVideoNetwork) avCamera.getNetwork();
      // postAsync queues the runnable on the network, so this returns before detection is actually
      // enabled.
      avNetwork.postAsync(enableDetectionInBackground);
  }
  /**
   * Call this method to create a runnable and invoke it to disable the windows for motion detection.
   */
  public void doDisableDetection(){
    // Same steps as doEnableDetection, with false passed to the runnable to turn detection off.
    BAxisVideoCamera avCamera = (BAxisVideoCamera) getVideoCamera();
    AxisEnableDetectionRunnable disableDetectionInBackground =
            new AxisEnableDetectionRunnable(avCamera, this, false);
    BAxisVideoNetwork avNetwork = (BAxisVideoNetwork) avCamera.getNetwork();
    avNetwork.postAsync(disableDetectionInBackground);
  }
}
