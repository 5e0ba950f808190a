/*
 * Discovery leaf for the motion-detected event. It gives the entry its own description. When a
 * point is created or updated from the leaf, it writes the start and stop action names into the
 * point's proxy extension. It also sets the event type that the proxy extension reports.
 */
package com.tridium.naxisVideo.event;

import com.tridium.ndriver.util.SfUtil;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovery leaf for the motion detected event
 *
 */
public class BAxisVideoEventMDLeaf
  extends BAxisVideoEventDiscoveryLeaf
{

////////////////////////////////////////////////////////////////
// Property "description"
////////////////////////////////////////////////////////////////

  /**
   * friendly name 
   */
  public static final Property description = newProperty(0, "MotionDetected", SfUtil.incl("ed"));

  /**
   * Friendly name
   */
  public String getDescription() { return getString(description); }
  
 
  /**
   * The inherited getDiscoveryName calls the overridden getDescription, so with the default value
   * the entry's name is built from "MotionDetected" rather than the parent's "Motion Detected".
   */
  public void setDescription(String v) { setString(description, v, null); }
  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Type handle; the camera extension and discovery list both create instances of this class.
   */
  public static final Type TYPE = Sys.loadType(BAxisVideoEventMDLeaf.class);

  /**
   * Writes the motion event configuration into the target point's proxy extension.
   */
  @Override
  public void updateTarget(BComponent target)
  {
    // The cast assumes the target is a control point and throws ClassCastException otherwise.
    BAbstractProxyExt pe = ((BControlPoint)target).getProxyExt();
    // Targets whose proxy extension belongs to another driver are left unchanged.
    if(!(pe instanceof BAxisVideoEventProxyExt)) {return;} 
    
    BAxisVideoEventProxyExt x = (BAxisVideoEventProxyExt) pe;
    // Fills the start and stop action ids, which are empty by default in the point id.
    x.getPointId().setActionStart("AX Motion Started");
    x.getPointId().setActionStop("AX Motion Stopped");
    // Replaces the default customEvent, so getEventTypeEnum on the proxy extension reports
    // motionStarted from now on.
    x.getPointId().setNiagaraEventType(BVideoEventTypesEnum.motionStarted);

  }
}
