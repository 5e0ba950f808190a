/*
 * Extends the standard component popup menu with a separator and an install-provider command.
 * Invoking that command starts ChangeProviderWizard for the target network and reports any
 * exception in an error dialog.
 */
package com.tridium.nd.ui.sysdef;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.workbench.nav.BComponentMenuAgent;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 * BSysDefProviderMenuAgent is used for installing a provider.
 */
public class BSysDefProviderMenuAgent 
  extends BComponentMenuAgent
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public static final BSysDefProviderMenuAgent INSTANCE = new BSysDefProviderMenuAgent();

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /**
   * Get the type
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSysDefProviderMenuAgent.class);

////////////////////////////////////////////////////////////////
// Accessor
////////////////////////////////////////////////////////////////

  /**
   * Build the popup menu for the target network, adding
   * the install provider command.
   */
  @Override
  protected BMenu doMakeMenu(BWidget owner, BObject target, Context cx)
  {
    // The target is cast to BNiagaraNetwork below, so a target of any other type fails when this
    // menu is built.
    BMenu menu = super.doMakeMenu(owner, target, cx);
    menu.add(null, new BSeparator());
    menu.add(null, new BActionMenuItem(new InstallProvider(owner, (BNiagaraNetwork)target)));
    return menu;
  }       
  
  
//////////////////////////////////////////////////////////////////
// Actions
//////////////////////////////////////////////////////////////////
  
  private class InstallProvider
    extends Command
  {
    
    BNiagaraNetwork network;
    
    public InstallProvider(BWidget owner, BNiagaraNetwork network)
    {
      // The command's display text comes from the cmd.install key in this type's module lexicon.
      super(owner, TYPE.getModule(), "cmd.install");
      this.network = network;
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      try
      {
        ChangeProviderWizard.kickIt(getOwner(), network);
      }
      catch(Exception x)
      {
        // Failures are shown to the user in a dialog and not rethrown, so doInvoke returns null
        // either way.
        BDialog.error(getOwner(), BDialog.TITLE_ERROR, "Failed to install provider.", x);
      }
      
      return null;
    }
  
  }  
  
}
