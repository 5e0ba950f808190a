/*
 * Selects everything on the wire sheet through the pane's selection and is bound to Ctrl+A. It
 * returns no artifact, so a select all is not an undo step.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;

import javax.baja.ui.BAccelerator;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class SelectAllCommand extends Command 
{ 
  public SelectAllCommand(BWireSheetPane ws) 
  { 
    super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.selectAll"); 
    accelerator = BAccelerator.make("Ctrl+A");
    this.ws = ws; 
  } 

  public CommandArtifact doInvoke() throws Exception
  {   
    ws.selection.selectAll();
    return null;
  } 
  
  ////////////////////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////////////////////
  
  BWireSheetPane ws; 
}
