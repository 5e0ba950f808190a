/*
 * Switches motion-detection events on or off for one camera and reports the outcome to the event
 * proxy. run first checks the camera's firmware through AxisSubscribeVideoMotionDetection. If
 * video motion detection (VMD) is supported, it subscribes to VMD topics over the event stream, or
 * unsubscribes. Otherwise it configures camera parameters in a fixed order: event server entry,
 * motion window, then the start and stop actions, which read the eventServerId and motionWindowId
 * fields stored by the earlier steps. Any exception ends in writeFail with the exception text;
 * success ends in writeOk with the proxy's current write value.
 */
package com.tridium.naxisVideo.event.enableEvents;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.naxisVideo.event.BAxisVideoEventPointId;
import com.tridium.naxisVideo.event.BAxisVideoEventProxyExt;

import java.net.UnknownHostException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AxisEnableDetectionRunnable implements Runnable
{

  protected BAxisVideoCamera avCamera;
  protected BAxisVideoEventProxyExt avProxy;
  protected BAxisVideoEventPointId eventPointId;

  protected EventServerUtil eventServerUtil;
  protected MotionWindowUtil motionWindowUtil;

  /**
   * Held as "yes" or "no" rather than a boolean because it is written straight into each action's
   * ".Enabled" parameter and also compared in run.
   */
  protected String enableDetection;

  /**
   * eventServerId and motionWindowId stay null until findOrAddEventServerEntry and
   * findOrAddMotionDetectionWindow run, so the start and stop steps must come after those two.
   */
  protected String eventServerId;
  protected String motionWindowId;

  public AxisEnableDetectionRunnable(BAxisVideoCamera avCamera, BAxisVideoEventProxyExt avProxy, boolean enableDetection)
  {
    this.avCamera = avCamera;
    this.avProxy = avProxy;
    this.eventServerUtil = new EventServerUtil(avCamera);
    this.motionWindowUtil = new MotionWindowUtil(avCamera);
    this.eventPointId = avProxy.getPointId();
    this.enableDetection = enableDetection ? "yes" : "no";
  }

  public void findOrAddEventServerEntry() throws UnknownHostException,
                                               AxisParameterUtil.ReadGroupException,
                                               AxisParameterUtil.UnableToAddGroupException,
                                               AxisParameterUtil.UnableToUpdateParameterException
  {
    // Stores the id returned for the point's configured event server; both the start and stop
    // actions are created against this id.
    this.eventServerId = eventServerUtil.getIdForTheEventServerWithIpOfThisStationInAxisCam(eventPointId.getEventServer());
  }

  public void findOrAddMotionDetectionWindow() throws AxisParameterUtil.ReadGroupException,
                                                      AxisParameterUtil.UnableToAddGroupException
  {
    // The window id found or added here is handed to both MotionDetectionUtil instances, tying
    // each action to the same detection area.
    motionWindowId = motionWindowUtil.getMotionWindowId(eventPointId.getMotionWindow());
  }

  public void findOrAddMotionStartedEvent() throws AxisParameterUtil.ReadGroupException,
                                                   AxisParameterUtil.UnableToUpdateParameterException,
                                                   AxisParameterUtil.UnableToAddGroupException
  {
    // Uses the point's start action together with the event server id from the earlier step.
    EventActionUtil actionStartUtil = new EventActionUtil(avCamera, eventPointId.getActionStart(), eventServerId);
    String actionStartId = actionStartUtil.getActionId(); // will verify or add as necessary

    // The key is the returned action id plus ".Enabled", with the value "yes" or "no", so the same
    // call both enables and disables the action.
    AxisParameterUtil.updateParameter(avCamera, actionStartId + ".Enabled", enableDetection);  // enable or disable it

    // Binds the action to the motion window and the proxy's event type, then sets it to fire when
    // motion begins.
    MotionDetectionUtil actionStartMotionDetectionUtil = new MotionDetectionUtil(avCamera, actionStartId, motionWindowId, avProxy.getEventTypeEnum());
    actionStartMotionDetectionUtil.triggerEventOnMotionStart();
  }

  public void findOrAddMotionStoppedEvent() throws AxisParameterUtil.ReadGroupException,
                                                   AxisParameterUtil.UnableToUpdateParameterException,
                                                   AxisParameterUtil.UnableToAddGroupException
  {
    // Mirrors the start step, but uses the point's stop action and triggerEventOnMotionStop.
    EventActionUtil actionStopUtil = new EventActionUtil(avCamera, eventPointId.getActionStop(), eventServerId);
    String actionStopId = actionStopUtil.getActionId(); // will verify or add as necessary

    AxisParameterUtil.updateParameter(avCamera, actionStopId + ".Enabled", enableDetection);  // enable or disable it

    MotionDetectionUtil actionStopMotionDetectionUtil = new MotionDetectionUtil(avCamera, actionStopId, motionWindowId, avProxy.getEventTypeEnum());
    actionStopMotionDetectionUtil.triggerEventOnMotionStop();
  }



  @Override
  public void run()
  {
    try
    {
      // isVmdSupportedByCamera returns false on any error, so a camera whose firmware cannot be
      // read is configured through the parameter path instead.
      if (AxisSubscribeVideoMotionDetection.isVmdSupportedByCamera(avCamera))
      {
        if (enableDetection.equalsIgnoreCase("yes"))
        {
          List<String> topicList = AxisSubscribeVideoMotionDetection.getSupportedEventsOnAxisCamera(avCamera);
          AxisSubscribeVideoMotionDetection.subscribeForVideoMotionDetection(avCamera, topicList);
        }
        else
        {
          AxisSubscribeVideoMotionDetection.unsubscribeForVideoMotionDetection(avCamera);
        }
        // The subscribe helpers catch and log their own errors, so this branch reaches writeOk
        // even when no topics were returned.
        avProxy.writeOk(avProxy.getWriteValue());
      }
      else
      {
        // The order is required: each later step reads an id stored by an earlier one.
        findOrAddEventServerEntry();
        findOrAddMotionDetectionWindow();
        findOrAddMotionStartedEvent();
        findOrAddMotionStoppedEvent();
        avProxy.writeOk(avProxy.getWriteValue());
      }
    }
    catch (Exception e)
    {
      // Catches every exception type; the parameter exceptions override toString, so writeFail
      // receives their command or pattern text.
      axisLog.log(Level.SEVERE, "Exception raised while subscribing/Unsubscribing for motion detection events", e);
      avProxy.writeFail(e.toString());
    }
  }

  /**
   * Variable for Logger
   */
  public Logger axisLog = Logger.getLogger("NAxisVideo");
}
