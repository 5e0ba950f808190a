/*
 * A plain Ace component that shows the folder icon and is encoded as type Folder of kit core.sys.
 * Its agent list puts ace:AceWireSheet first.
 */
package com.tridium.ace.sys;

import com.tridium.ace.component.BAceComponent;

import javax.baja.agent.AgentList;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BAceFolder extends BAceComponent
{
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAceFolder.class);

  /**
   * core.sys is the same kit name that the empty app template in BAceAppFile writes for the App
   * root.
   */
  @Override
  public String getAceTypeName() { return "Folder"; }

  @Override
  public String getAceKitName() { return "core.sys"; }

  public BIcon getIcon() { return icon; }

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    agents.toTop("ace:AceWireSheet");
    return agents;
  }

  private static final BIcon icon = BIcon.std("folder.png");
}
