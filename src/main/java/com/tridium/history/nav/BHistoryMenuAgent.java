/*
 * Builds the nav menu for history nodes: every target gets a views submenu, and a BIHistory target
 * also gets copy, an optional display-name command and export. Each command keeps the history, and
 * sometimes the context, it was created with. DisplayNameCommand prompts for a format and passes
 * old and new values to DisplayNameArtifact, whose redo and undo write the format and then fire a
 * renamed nav event. The display-name entry appears only when the user has admin write and the
 * history's Fox session reports a remote version of 3.6 or later.
 */
package com.tridium.history.nav;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.BHistory;
import com.tridium.history.ui.BHistoryNameDialog;
import com.tridium.workbench.file.BExportDialog;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BISession;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.Version;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BHistoryMenuAgent provides a menu for a history or device.
 *
 */
public class BHistoryMenuAgent
  extends BNavMenuAgent
{

  /**
   * Minimum Remote Version supporting DisplayName.
   */
  static final Version DISPLAY_NAME_VERSION_START = new Version("3.6");
  
  ////////////////////////////////////////////////////////////////
// BNavMenuAgent
////////////////////////////////////////////////////////////////  

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    BMenu menu = new BMenu();
    // Make view submenu
    BMenu views = NavMenuUtil.makeViewsMenu(owner, target);
    
    // Add view submenu
    menu.add(null, new BSubMenuItem(views));
    
    // Only histories get the extra commands; any other target gets just the views submenu.
    if (target instanceof BIHistory)
    {
      // Add remaining menu items
      menu.add(null, new BSeparator());
      // The owner is cast to BTransferWidget, so this branch expects the menu owner to be a
      // transfer widget and throws ClassCastException otherwise.
      menu.add(null, new CopyCommand((BTransferWidget) owner));
      // Because && short-circuits, the remote version is checked only after the admin write
      // permission check passes.
      if (((BIHistory) target).getPermissions(cx).hasAdminWrite() &&
          displayNameVersionCheck((BIHistory)target))
      {
        BIHistory history = (BIHistory) target;
        menu.add(null, new DisplayNameCommand(owner, history, cx));
      }
      menu.add(null, new BSeparator());
      // Export is added whatever the user's permissions are.
      menu.add(null, new ExportCommand(owner, (BIHistory) target));
    }
    return menu;
  }
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////  
  
  public class ExportCommand extends Command
  {
    public ExportCommand(BWidget owner, BIHistory history)
    {
      super(owner, UiLexicon.bajaui(), "commands.export");
      this.history = history;
    }
    public CommandArtifact doInvoke()
    {
      // Export failures are logged and reported to the user in an error dialog.
      try { BExportDialog.invoke(getOwner(), history.getAbsoluteOrd(), false); }
      catch(Exception e)
      {
        e.printStackTrace();
        BDialog.error(getOwner(), getLabel(), e.toString());
      }
      return null;
    }
    BIHistory history;
  }
  
  public class RenameCommand extends Command
  {
    public RenameCommand(BWidget owner, BIHistory history)
    {
      super(owner, UiLexicon.bajaui().module, "commands.rename");
      this.history = history;
    }
    public CommandArtifact doInvoke()
    {
      BHistoryId historyId = history.getId();
      BHistoryNameDialog d = new BHistoryNameDialog(getShell(), historyId.getHistoryName(), historyId.getDeviceName());
      d.setBoundsCenteredOnOwner();
      d.open();
      if (d.isCancelled()) { return null; }

      BHistorySpace space = (BHistorySpace)history.getSpace();
      // Try-with-resources closes the connection after the rename even if renameHistory throws;
      // that exception is not caught here and propagates out of doInvoke.
      try(HistorySpaceConnection conn = space.getConnection(null))
      {
        conn.renameHistory(historyId, d.getHistoryName());
      }
      return null;
    }
    BIHistory history;
  }
  
  public class DisplayNameCommand extends Command
  {
    public DisplayNameCommand(BWidget owner, BIHistory history, Context cx)
    {
      super(owner, UiLexicon.bajaui().module, "commands.setDisplayName");
      this.history = history;
      this.cx = cx;
    }
    
    public CommandArtifact doInvoke()
    {
      // The history may have no display-name format yet; the prompt then starts empty and null is
      // kept as the value undo restores.
      BFormat currName = BHistory.getHistoryDisplayNameFormat(history);
      String initVal = "";
      if(currName != null) initVal = currName.getFormat();
            
      String newDisplayName = BDialog.prompt(getOwner(), getLabel(), initVal, 20);
      // A null result means the prompt was cancelled, so no artifact is created and nothing
      // changes.
      if (newDisplayName == null) { return null; }
                   
      DisplayNameArtifact a =
        new DisplayNameArtifact(history, currName, BFormat.make(newDisplayName), cx);
      // The change is applied once here; returning the artifact lets it be undone and redone
      // later.
      a.redo();
      return a;
    }
    
    BIHistory history;
    Context cx;
  }
  
  class DisplayNameArtifact implements CommandArtifact
  {
    public DisplayNameArtifact(BIHistory history, BFormat oldValue, BFormat newValue, Context cx)
    {
      this.history = history;
      this.oldValue = oldValue;
      this.newValue = newValue;
      this.cx = cx;
    }

    public void redo() 
    {
      BHistory.setHistoryDisplayNameFormat(history, newValue, cx);
      BHistorySpace space = (BHistorySpace) history.getSpace();
      BHistoryDevice device = space.getDevice(history.getId().getDeviceName());
      String historyName = history.getId().getHistoryName();
      // Old and new names are the same history name because the id never changes; the event only
      // makes listeners under the device refresh the displayed name.
      BNavRoot.INSTANCE.fireNavEvent(
          NavEvent.makeRenamed(device, historyName, historyName, cx));
    }

    public void undo() 
    {
      // Undo writes back the format captured before the prompt, which may be null, then fires the
      // same renamed event as redo.
      BHistory.setHistoryDisplayNameFormat(history, oldValue, cx);
      BHistorySpace space = (BHistorySpace) history.getSpace();
      BHistoryDevice device = space.getDevice(history.getId().getDeviceName());
      String historyName = history.getId().getHistoryName();
      BNavRoot.INSTANCE.fireNavEvent(
          NavEvent.makeRenamed(device, historyName, historyName, cx));
    }    
    
    private BIHistory   history;
    private BFormat     newValue;
    private BFormat     oldValue;
    private Context     cx;
  }
  
  /**
   * Returns true only for a Fox session whose remote version compares at or above
   * DISPLAY_NAME_VERSION_START; for example a 3.5 station gives false while 3.6 or 4.0 gives true.
   */
  static boolean displayNameVersionCheck(BIHistory h)
  {
    BISession s = h.getSession();

    // gracefully handle non-FoxSessions
    if (!(s instanceof BFoxSession)) { return false; }

    try
    {
      Version remoteVersion = ((BFoxSession)s).getConnection().getRemoteVersion();
      return remoteVersion.compareTo(DISPLAY_NAME_VERSION_START) >= 0;
    }
    catch(Throwable e)
    {
      // Any failure while reading the remote version gives false, so the menu is still built and
      // the display-name command is simply left out.
      return false;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryMenuAgent.class);

  /**
   * The default instance of this object.
   */
  public static final BHistoryMenuAgent INSTANCE = new BHistoryMenuAgent();
}
