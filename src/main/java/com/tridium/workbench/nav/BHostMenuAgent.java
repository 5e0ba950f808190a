/*
 * Builds the nav menu for a host: Disconnect and Close, a separator, the connection commands
 * BCnxHandler supplies for the host, and a command to set the host's display name. Disconnect and
 * Close each hold an array of hosts and merge with commands of the same type, so one command can
 * act on several selected hosts after a single confirmation. The display-name command edits the
 * name format in a dialog and returns an artifact whose redo and undo apply the new or old value
 * and repaint.
 */
package com.tridium.workbench.nav;

import com.tridium.util.ArrayUtil;
import com.tridium.workbench.auth.BCnxHandler;

import javax.baja.naming.BHost;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.tree.BNavTree;

public class BHostMenuAgent
  extends BNavMenuAgent
{ 

  public static final BHostMenuAgent INSTANCE = new BHostMenuAgent();

public Type getType()
{
  return TYPE;
}

public static final Type TYPE = Sys.loadType(BHostMenuAgent.class);

///////////////////////////////////////////////////////////////////////////
// BMenuAgent
///////////////////////////////////////////////////////////////////////////

  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    return getDefaultHostMenu(owner, (BHost)target, cx);
  }

  BMenu getDefaultHostMenu(BWidget owner, BHost host, Context cx)
  { 
    BMenu menu = new BMenu();  
      menu.add(null, new Disconnect(owner, host));
      menu.add(null, new Close     (owner, host));
      menu.add(null, new BSeparator());
    // Whatever array BCnxHandler returns for this host is added in order.
    Command[] sessionOpens = BCnxHandler.getCnxCommands(owner,host);
    for (int i=0; i<sessionOpens.length; ++i) 
      menu.add(null, sessionOpens[i]);
    menu.add(null, new HostSetDisplayNameCommand(owner));

    return menu;
  }

///////////////////////////////////////////////////////////////////////////
// Commands
///////////////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////////////////
// HostSetDisplayNameCommand
//////////////////////////////////////////////////////////////////////////

  public class HostSetDisplayNameCommand extends Command
  {
    public HostSetDisplayNameCommand(BWidget owner)
    {
      super(owner, UiLexicon.bajaui().module, "commands.setDisplayName");
    }

    /**
     * The owner must be a BNavTree; the host is read from its current selection rather than from
     * the menu target.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      // get nav selection, old value and new value
      BObject navObj = ((BNavTree)getOwner()).getSelectedObject();
      String oldNavDisplayName = getDisplayNameFormat( navObj );
      String newDisplayName = oldNavDisplayName;
      
      if( navObj != null && navObj instanceof BHost )
      {
        // do the prompt
        BWbFieldEditor displayEditor = BWbFieldEditor.makeFor( BFormat.DEFAULT );
        displayEditor.loadValue( BFormat.make( oldNavDisplayName ) );

        int ans = BDialog.open( getShell(), getLabel(), displayEditor, 3 );
        // A dialog result of 2 ends the command with no artifact and leaves the name unchanged.
        if(ans == 2) return null;
        // The saved value is trimmed, so surrounding spaces never become part of the format.
        newDisplayName = displayEditor.saveValue().toString().trim();
      }

      // create and execute artifact
      HostDisplayNameArtifact displayNameArtifact =
        new HostDisplayNameArtifact( getOwner(), navObj, oldNavDisplayName, newDisplayName );
      // redo applies the change immediately, and the returned artifact carries both values so the
      // change can be undone.
      displayNameArtifact.redo();
      
      return displayNameArtifact;
    }

    private String getDisplayNameFormat(BObject navObj)
    {
      // A null or empty format falls back to %getDefaultNavDisplayName%, so the editor always
      // opens with a format to edit.
      String navDisplayName = ((BHost)navObj).getNavDisplayFormat();
      if( navDisplayName==null || navDisplayName.equals("") )
        navDisplayName = "%getDefaultNavDisplayName%";
      return navDisplayName;
    }
  }

////////////////////////////////////////////////////////////////
// HostDisplayNameArtifact
////////////////////////////////////////////////////////////////

  public class HostDisplayNameArtifact implements CommandArtifact
  {
    BWidget owner;
    BObject navObj;
    String oldValue;
    String newValue;

    public HostDisplayNameArtifact(BWidget owner, BObject navObj, String oldName, String newName)
    {
      this.owner   = owner;
      this.navObj  = navObj;
      this.oldValue = oldName;
      this.newValue = newName;
    }

    /**
     * Both redo and undo repaint the owner so the tree shows the name change at once.
     */
    public void redo() throws Exception
    {
      ((BHost)navObj).setNavDisplayName( newValue );
      owner.repaint();
    }

    public void undo() throws Exception
    {
      ((BHost)navObj).setNavDisplayName( oldValue );
      owner.repaint();
    }
  }

///////////////////////////////////////////////////////////////////////////
// Disconnect
///////////////////////////////////////////////////////////////////////////

  public static final BModule module = BHostMenuAgent.TYPE.getModule(); 
  public static final UiLexicon lex = UiLexicon.makeUiLexicon(module);
  public static class Disconnect extends Command
  {
    public Disconnect(BWidget owner, BHost host) { this(owner, new BHost[] { host}); } 
    public Disconnect(BWidget owner, BHost[] hosts)
    {
      super(owner, module, "disconnect"); 
      this.hosts = hosts; 
      // Enabled if at least one host is connected; for example, a connected host merged with a
      // disconnected one stays enabled.
      boolean enabled = false; 
      for (int i=0; i<hosts.length; ++i) 
        enabled |= hosts[i].isConnected();
      setEnabled(enabled);
    }
    public CommandArtifact doInvoke() throws Exception
    {
      // confirmDisconnect asks once for all hosts; only after confirmation is each host
      // disconnected and the owner repainted.
      if (BSessionMenuAgent.confirmDisconnect(getOwner(), getLabel(), "confirm.host", "confirm.disconnect", hosts))
      {
        for (int i=0; i<hosts.length; ++i) 
          hosts[i].disconnect();
        getOwner().repaint();
      }
      return null;
    }
    public Command doMerge(Command c)
    { 
      // Merging appends the other command's hosts, and the new command's constructor recomputes
      // the enabled state over the combined array.
      return new Disconnect(getOwner(), (BHost[])ArrayUtil.add(hosts, ((Disconnect)c).hosts)); 
    }
    BHost[] hosts; 
  }

///////////////////////////////////////////////////////////////////////////
// Close
///////////////////////////////////////////////////////////////////////////

  public static class Close extends Command
  {
    public Close(BWidget owner, BHost host) { this(owner, new BHost[] { host}); } 
    public Close(BWidget owner, BHost[] hosts)
    {
      // Unlike Disconnect, the constructor never changes the enabled state, whether or not the
      // hosts are connected.
      super(owner, module, "close"); 
      this.hosts = hosts; 
    }
    public CommandArtifact doInvoke() throws Exception 
    {
      if (BSessionMenuAgent.confirmDisconnect(getOwner(), getLabel(), "confirm.host", "confirm.close", hosts))
      {
        for (int i=0; i<hosts.length; ++i) 
          hosts[i].close();
        getOwner().repaint();
      }
      return null;
    }
    public Command doMerge(Command c)
    { 
      // Merging appends the other Close command's hosts, so one confirmation closes every selected
      // host.
      return new Close(getOwner(), (BHost[])ArrayUtil.add(hosts, ((Close)c).hosts)); 
    }
    BHost[] hosts; 
  }
}
