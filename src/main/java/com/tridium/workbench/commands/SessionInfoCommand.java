/*
 * Shows session details when base is a BSession that reports session info. getDialog takes the
 * first agent registered for that info's type as the dialog, and doInvoke shows the info in it.
 * Any other base, missing info or absent agent does nothing, and the command returns no artifact.
 */
package com.tridium.workbench.commands;

import com.tridium.util.BSessionInfo;
import com.tridium.workbench.util.BSessionInfoDialog;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.naming.BSession;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class SessionInfoCommand
  extends Command
{

  public SessionInfoCommand(BWidget owner, BObject base)
  {
    super(owner, UiLexicon.bajaui(), "commands.sessionInfo");
    this.base = base;
  }


////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////

  public CommandArtifact doInvoke()
    throws Exception
  {

    if (base instanceof BSession)
    {
      BSession session = (BSession)base;
      BSessionInfo info = session.getSessionInfo();
      if (info!=null)
      {
        BSessionInfoDialog dlg = getDialog(info);
        if (dlg!=null)
          dlg.show(info);
      }
    }
    return null;
  }

  private final BSessionInfoDialog getDialog(BSessionInfo sessionInfo)
  {
    BSessionInfoDialog instance = null;
    // The agents listed are those registered for the info's type; only the first is used.
    AgentList list = Sys.getRegistry().getSpecificAgents(sessionInfo.getType().getTypeInfo());

    if (list == null || list.size() == 0) return null;
    AgentInfo info = list.get(0);
    // The cast throws ClassCastException when the first agent is not a BSessionInfoDialog.
    instance = (BSessionInfoDialog)info.getInstance();
    return instance;
  }


  /**
   * Object the command was created for; only a BSession leads to a dialog.
   */
  BObject base;

}
