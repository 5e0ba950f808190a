/*
 * A station manager command that invokes the join action on each selected NiagaraStation. It is
 * shown only when the NiagaraNetwork above the manager's current value has a
 * BSupervisorExportTagNetworkExt child. It is enabled only when at least one non-folder component
 * is selected. Its text is read from this module's lexicon under "commands.join".
 */
package com.tridium.exporttags.ui;

import com.tridium.exporttags.BJoinAction;
import com.tridium.exporttags.BSupervisorExportTagNetworkExt;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.ui.BStationManager;
import com.tridium.nd.ui.BStationMgrCommand;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.folder.FolderController;

public final class BStationJoinMgrCommand
  extends BStationMgrCommand
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationJoinMgrCommand.class);
  
  protected int getCommandFlags()
  {
    return 7;
  }
  
  protected String getCommandKeybase()
  {
    return "commands.join";
  }
  
  protected Lexicon getCommandLexicon()
  {
    return lex;
  }
  
  protected CommandArtifact invokeCommand(BStationManager mgr, CommandEvent event) throws Exception
  {
    BComponent[] comps = ((FolderController)mgr.getController()).getSelectedComponentsWithoutFolders();

    for(int i = 0; i < comps.length; i++)
    {
      // Each selected component is cast to NiagaraStation, so a selection of any other component
      // type fails here.
      BNiagaraStation station = (BNiagaraStation)comps[i];
      BJoinAction joinAction = (BJoinAction)station.getMixIn(BJoinAction.TYPE);
      // The BJoinAction mixin's slot name names the action on the station, which is invoked with
      // no argument.
      station.invoke(station.getAction(joinAction.getName()), null);
    }

    return null;  
  }
 
  public boolean isCommandActive(BStationManager mgr)
  {
    // Walks up the parents from the manager's current value to the enclosing NiagaraNetwork.
    BNiagaraNetwork net = this.findNiagaraNetwork((BComponent)mgr.getCurrentValue());
    // The network is leased so its children are loaded before the extension check.
    net.lease();
    BSupervisorExportTagNetworkExt[] nets
      = (BSupervisorExportTagNetworkExt[])net.getChildren(BSupervisorExportTagNetworkExt.class);
    return nets.length > 0;
  }
  
  protected boolean isCommandEnabled(BStationManager mgr)
  {
    return ((FolderController)mgr.getController()).getSelectedComponentsWithoutFolders().length > 0;
  }

  
  // walk up the parents until the NiagaraNetwork is found
  private BNiagaraNetwork findNiagaraNetwork( BComponent comp)
  {
    
    if(comp instanceof BNiagaraNetwork)
    {
      return (BNiagaraNetwork)comp;
    }
    
    return findNiagaraNetwork((BComponent)comp.getParent());
  }
  
  private static final Lexicon lex = Lexicon.make(BStationJoinMgrCommand.class);
  
}
