/*
 * Makes an Axis event fire on the start or stop of motion in one motion window, by writing the
 * event's SWInput parameter. The constructor stores the event id, a shortened window id and the
 * Niagara event type. The two trigger methods pick the SWInput suffix from that type, and each is
 * the mirror of the other.
 */
package com.tridium.naxisVideo.event.enableEvents;

import com.tridium.naxisVideo.BAxisVideoCamera;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

public class MotionDetectionUtil {
  public MotionDetectionUtil(BAxisVideoCamera avCamera, String eventTypeId, String motionWindowId,
      BVideoEventTypesEnum niagaraEventType) {
    this.avCamera = avCamera;
    this.eventTypeId = eventTypeId;
    // Drops the first seven characters of the window id, so "Motion.M3" gives "M3". An id shorter
    // than seven characters throws StringIndexOutOfBoundsException here.
    this.motionWindowIdShort = motionWindowId.substring(7);
    this.niagaraEventType = niagaraEventType;
  }

  /**
   * Writes the window id plus ":/" for motionStarted or ":\\" for motionStopped. Any other event
   * type writes nothing.
   */
  public void triggerEventOnMotionStart() throws AxisParameterUtil.UnableToUpdateParameterException {

    // trigger the event when motion starts
    if (this.niagaraEventType == BVideoEventTypesEnum.motionStarted) {
      AxisParameterUtil.updateParameter(this.avCamera, this.eventTypeId + ".SWInput",
          this.motionWindowIdShort + ":/");
    }

    // trigger the event when motion stops
    else if (this.niagaraEventType == BVideoEventTypesEnum.motionStopped) {
      AxisParameterUtil.updateParameter(this.avCamera, this.eventTypeId + ".SWInput",
          this.motionWindowIdShort + ":\\");
    }
  }

  /**
   * Uses the opposite suffix of triggerEventOnMotionStart for each type: motionStarted gets ":\\"
   * and motionStopped gets ":/".
   */
  public void triggerEventOnMotionStop() throws AxisParameterUtil.UnableToUpdateParameterException {

    // trigger the event when motion stops
    if (this.niagaraEventType == BVideoEventTypesEnum.motionStarted) {
      AxisParameterUtil.updateParameter(this.avCamera, this.eventTypeId + ".SWInput",
          this.motionWindowIdShort + ":\\");
    }

    // trigger the event when motion starts
    else if (this.niagaraEventType == BVideoEventTypesEnum.motionStopped) {
      AxisParameterUtil.updateParameter(this.avCamera, this.eventTypeId + ".SWInput",
          this.motionWindowIdShort + ":/");
    }
  }

  /**
   * All four fields are set once in the constructor and only read by the trigger methods.
   */
  protected BAxisVideoCamera        avCamera;
  protected BVideoEventTypesEnum    niagaraEventType;
  protected String                  eventTypeId;
  protected String                  motionWindowIdShort;
}
