package com.tridium.aapup.point;

import com.tridium.aapup.BPupDevice;

import javax.baja.agent.AgentList;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point device extension for a BPupDevice; its proxies default to BPupProxyExt and its folders to
 * BPupPointFolder.
 */
public class BPupPointDeviceExt extends BPointDeviceExt
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupPointDeviceExt.class);

////////////////////////////////////////////////////////////////
// BPointDeviceExt
////////////////////////////////////////////////////////////////

  public Type getDeviceType() { return BPupDevice.TYPE; }

  /**
   * Return BPupProxyExt.TYPE.  Subclasses may override
   * to return corresponding proxy type.
   */
  public Type getProxyExtType()
  {
    return BPupProxyExt.TYPE;
  }

  /**
   * Return BPupPointFolder.TYPE.  Subclasses may override
   * to return corresponding proxy folder type.
   */
  public Type getPointFolderType()
  {
    return BPupPointFolder.TYPE;
  }

  /**
   * Get the agents supplied by the superclass.
   */
  public AgentList getAgents(Context cx)
  {
    // No agents are added; the superclass list is returned unchanged.
    return super.getAgents(cx);
  }

}
