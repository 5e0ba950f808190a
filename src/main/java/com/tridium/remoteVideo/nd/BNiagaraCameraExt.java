/*
 * Camera mix-in built on the Niagara point device extension. It removes the Niagara point manager
 * from its views, takes its display name from the remote video lexicon and shows a camera
 * extension icon.
 */
package com.tridium.remoteVideo.nd;

import com.tridium.nd.point.BNiagaraPointDeviceExt;
import com.tridium.remoteVideo.RemoteVideoLexicon;

import javax.baja.agent.AgentList;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Niagara point device extension used as a camera mix-in; it hides the
 * Niagara point manager view.
 */
public class BNiagaraCameraExt
    extends BNiagaraPointDeviceExt
    implements BIMixIn
{
  /**
   * Takes the inherited view list and drops the point manager entry by its type spec.
   */
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    agents.remove("niagaraDriver:NiagaraPointManager");
    return agents;
  }

////////////////////////////////////////////////////////////////
//  Display name
////////////////////////////////////////////////////////////////

  public String getDisplayNameInParent(Context cx) {
    // Every instance gets the same lexicon name, whatever its slot name is.
    return RemoteVideoLexicon.LEX.getTextAsName("BNiagaraCameraExt.displayName");
  }

  ////////////////////////////////////////////////////////////////////////
// BIIcon interface
////////////////////////////////////////////////////////////////
  public BIcon getIcon() { return icon; }
  /**
   * Built once and shared by every instance.
   */
  private static final BIcon icon =
      BIcon.make("module://videoDriver/icons/cameraExt.png");

////////////////////////////////////////////////////////////////////////
// BIObject interface
////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNiagaraCameraExt.class);
}
