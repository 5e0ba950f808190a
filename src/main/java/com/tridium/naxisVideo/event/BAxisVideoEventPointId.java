/*
 * Event configuration stored on each event proxy extension and on each discovery leaf. It holds
 * the event server and motion window names, the start and stop action ids, and the event type to
 * report. Its string defaults are fixed text, and both action ids are empty. The motion-detected
 * leaf fills the action ids and sets the type when it updates a point. The proxy extension reads
 * the type through getEventTypeEnum.
 */
package com.tridium.naxisVideo.event;

import com.tridium.naxisVideo.datatypes.BReadParams;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BAxisVideoEventPointId is used to configure the events watched
 * by the proxy extension. 
 *
 */
public class BAxisVideoEventPointId
  extends BReadParams
{

////////////////////////////////////////////////////////////////
// Property "eventServer"
////////////////////////////////////////////////////////////////

  /**
   * internal eventServer
   */
  public static final Property eventServer = newProperty(0, "Niagara AX Server", null);

  /**
   * Returns the event server name, which is "Niagara AX Server" unless changed.
   */
  public String getEventServer() { return getString(eventServer); }
 
  /**
   * Stores the event server name with a null context.
   */
  public void setEventServer(String v) { setString(eventServer, v, null); }

////////////////////////////////////////////////////////////////
// Property "motionWindow"
////////////////////////////////////////////////////////////////

  /**
   * motion detection window
   */
  public static final Property motionWindow = newProperty(0, "Niagara AX Window", null);

  /**
   * Returns the motion window name, which is "Niagara AX Window" unless changed.
   */
  public String getMotionWindow() { return getString(motionWindow); }
  
 
  /**
   * Stores the motion window name with a null context.
   */
  public void setMotionWindow(String v) { setString(motionWindow, v, null); }
  

////////////////////////////////////////////////////////////////
// Property "actionStart"
////////////////////////////////////////////////////////////////

  /**
   * Internal action start
   */
  public static final Property actionStart = newProperty(0, "", null);

  /**
   * Start action id
   */
  public String getActionStart() { return getString(actionStart); }
  
  /**
   * Set start action id
   */
  public void setActionStart(String v) { setString(actionStart, v, null); }

////////////////////////////////////////////////////////////////
// Property "actionStop"
////////////////////////////////////////////////////////////////

  /**
   * Stop action 
   */
  public static final Property actionStop = newProperty(0, "", null);

  /**
   * Stop action id
   */
  public String getActionStop() { return getString(actionStop); }
 
  /**
   * set Stop action id
   */
  public void setActionStop(String v) { setString(actionStop, v, null); }
////////////////////////////////////////////////////////////////
// Property "niagaraEventType"
////////////////////////////////////////////////////////////////

  /**
   * internal niagara event type (BVideoEventTypesEnum)
   * default is customEvent
   */
  public static final Property niagaraEventType = newProperty(0, BVideoEventTypesEnum.customEvent, null);

  /**
   * The cast holds because the property's default and setter both use BVideoEventTypesEnum.
   */
  public BVideoEventTypesEnum getNiagaraEventType() { return (BVideoEventTypesEnum)get(niagaraEventType); }
  
 
  /**
   * Called by the motion-detected leaf with motionStarted.
   */
  public void setNiagaraEventType(BVideoEventTypesEnum v) { set(niagaraEventType, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Type handle for this configuration struct.
   */
  public static final Type TYPE = Sys.loadType(BAxisVideoEventPointId.class);
  
  /**
   * Lexicon for this class, loaded once at class initialisation.
   */
  public static final Lexicon LEX = Lexicon.make(BAxisVideoEventPointId.class);
}
