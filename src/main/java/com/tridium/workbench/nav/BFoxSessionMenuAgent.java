/*
 * Extends the generic session menu for Fox sessions with session info, station save and station
 * backup commands. All three are created first and disabled while the session is not connected.
 */
package com.tridium.workbench.nav;

import com.tridium.workbench.commands.SessionInfoCommand;

import javax.baja.naming.BISession;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.workbench.commands.StationBackupCommand;
import javax.baja.workbench.commands.StationSaveCommand;

public class BFoxSessionMenuAgent
  extends BSessionMenuAgent
{ 

  public static final BFoxSessionMenuAgent INSTANCE = new BFoxSessionMenuAgent();

public Type getType()
{
  return TYPE;
}

public static final Type TYPE = Sys.loadType(BFoxSessionMenuAgent.class);

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    BISession session = (BISession)target;
    Command info   = new SessionInfoCommand(owner, target);
    Command save   = new StationSaveCommand(owner, target);
    Command backup = new StationBackupCommand(owner, target);
    
    if (!session.isConnected())
    {
      info.setEnabled(false);
      save.setEnabled(false);
      backup.setEnabled(false);
    }
    // The base session menu is built first; info is appended to it, followed by a separator and
    // the save and backup commands.
    BMenu menu = super.doMakeMenu(owner, target, cx);
      menu.add(null, info);
      menu.add(null, new BSeparator());
      menu.add(null, save);
      menu.add(null, backup);
    return menu;
  }
}
