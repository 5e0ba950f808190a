/*
 * Gives the workbench an abstract way to open a new Px view for a component: make loads the
 * implementation from the pxEditor module by reflection, and NewViewCommand calls its newView each
 * time the command is invoked, passing the command's owner widget and the component it stored.
 */
package com.tridium.workbench.px;

import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

/**
 * API for PxEditor.
 *
 */
public abstract class PxEditorApi
{
  /**
   * Get the instance.
   */
  public static PxEditorApi make()
  {
    try
    {
      // Any failure to load or cast the implementation is rethrown unchecked as
      // BajaRuntimeException.
      return (PxEditorApi)Sys.newInstance("pxEditor", "com.tridium.px.editor.PxEditorUtil");
    }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }
  
  /**
   * Create a new PX view.
   */
  public abstract void newView(BWidget owner, BComponent component) throws Exception;

////////////////////////////////////////////////////////////////
// NewViewCommand
////////////////////////////////////////////////////////////////
  
  /**
   * NewViewCommand.
   */
  public static class NewViewCommand extends Command
  {
    public NewViewCommand(BWidget owner, BComponent component)
    {
      super(owner, UiLexicon.bajaui(), "view.newView");
      this.component = component;
    } 

    public CommandArtifact doInvoke() throws Exception
    {
      // A new implementation instance is obtained on each invocation.
      PxEditorApi.make().newView(getOwner(), component);
      return null;
    }

    BComponent component;
  }

}
