/*
 * Opens a tag editing pad for the link or relation behind a single selected link glyph, then
 * refreshes the workbench shell. The command is enabled only when exactly one relation is
 * selected. It returns no artifact, so there is nothing to undo.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.LinkGlyph;
import com.tridium.wiresheet.LinkKnobGlyph;
import com.tridium.wiresheet.LinkLinkGlyph;
import com.tridium.wiresheet.RelationKnobGlyph;
import com.tridium.workbench.util.BRelateTagsPad;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;

public class EditRelationTagsCommand extends Command 
{ 
  public EditRelationTagsCommand(BWireSheetPane ws) 
  { 
    super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.editRelationTags"); 
    this.ws = ws; 
  } 

  @Override
  public synchronized boolean isEnabled()
  {
      // Zero or several selected relations disable the command before the inherited check runs.
      if(ws.selection.getRelations().length!=1) return false;
      return super.isEnabled();
  }
  
  public CommandArtifact doInvoke() throws Exception
  { 
      LinkGlyph[] glyphs = ws.selection.getLinkGlyphs();
      // The glyph count is checked separately from isEnabled, and anything but one selected link
      // glyph ends the command with no change.
      if (glyphs.length != 1 ) return null;
      BRelation relation = null; 
      BLink link = null;
      BComponent target=null;
      // LinkKnobGlyph is tested before RelationKnobGlyph. For a LinkLinkGlyph, the link is chosen
      // over the relation below.
      if (glyphs[0] instanceof LinkLinkGlyph)
      {   
          relation = ((LinkLinkGlyph)glyphs[0]).relation;
          link = ((LinkLinkGlyph)glyphs[0]).link;
          target = glyphs[0].getTargetComponentGlyph().component;
      }
      else if(glyphs[0] instanceof LinkKnobGlyph)
          link = ((LinkKnobGlyph)glyphs[0]).getLink();
      else if(glyphs[0] instanceof RelationKnobGlyph)
          relation = ((RelationKnobGlyph)glyphs[0]).getRelation();

      BRelateTagsPad editDialog = null;
      if(link!=null)
          editDialog = new BRelateTagsPad(getOwner(),link);
      else if(relation!=null)
          editDialog = new BRelateTagsPad(getOwner(),relation);
      // A glyph of any other type leaves editDialog null, so no pad opens and no refresh runs.
      if(editDialog!=null)
      {
          editDialog.openInDialog(getOwner());
          BWbShell wbShell = BWbShell.getWbShell(getOwner());
          wbShell.getRefreshCommand().invoke();
      }
    return null;
  } 

  ////////////////////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////////////////////
      
  BWireSheetPane ws; 
}
