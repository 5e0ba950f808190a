/*
 * Resets the wire sheet zoom through the controller, then lays out the pane again so its layout
 * follows the reset. Nothing is returned, so the reset is not added to undo.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class ZoomResetCommand extends Command 
{ 
  public ZoomResetCommand(BWireSheetPane ws) 
  { 
    super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.zoomReset"); 
    this.ws = ws; 
  } 

  public CommandArtifact doInvoke() throws Exception
  { 
    ws.controller.zoomReset();
    ws.relayout(); 
    return null;
  } 

  ////////////////////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////////////////////

  BWireSheetPane ws; 
}
