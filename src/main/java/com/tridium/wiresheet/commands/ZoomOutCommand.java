/*
 * Zooms the wire sheet out by asking the controller to zoom by -1, then lays out the pane again so
 * it follows the new zoom. No undo artifact is returned.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;

import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class ZoomOutCommand extends Command 
{ 
  public ZoomOutCommand(BWireSheetPane ws) 
  { 
    super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.zoomOut"); 
    this.ws = ws; 
  } 

  public CommandArtifact doInvoke() throws Exception
  { 
    ws.controller.zoom(-1);
    ws.relayout(); 
    return null;
  } 

  ////////////////////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////////////////////

  BWireSheetPane ws; 
}
