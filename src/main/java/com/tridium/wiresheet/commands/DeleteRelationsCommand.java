/*
 * Deletes the relations or links behind the selected link glyphs in one transaction, with undo
 * putting them back. doInvoke collects the targets, lets WbUtil show a deletion warning that can
 * cancel the delete, writes 0 to the grid over each affected glyph, then runs the Artifact's redo.
 * The Artifact can be undone once; after undo, redo throws.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.LinkGlyph;
import com.tridium.wiresheet.LinkLinkGlyph;
import com.tridium.wiresheet.RelationKnobGlyph;
import com.tridium.workbench.util.WbUtil;

import javax.baja.nre.util.Array;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Context;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

public class DeleteRelationsCommand extends Command 
{ 
  public DeleteRelationsCommand(BWireSheetPane ws) 
  { 
    super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.deleteRelations"); 
    accelerator = BAccelerator.make("Ctrl+Delete"); 
    this.ws = ws; 
  } 

  public CommandArtifact doInvoke() throws Exception
  { 
    LinkGlyph[] glyphs = ws.selection.getLinkGlyphs(); 
    // An empty selection returns null before any warning is shown.
    if (glyphs.length == 0) return null; 
    Array linkArray = new Array(BRelation.class);
    Array clearArray = new Array(LinkGlyph.class);
    BRelation relation; 
    BLink link;
    for (int i=0; i<glyphs.length; ++i)
    { 
        link = null; 
        relation = null;
        if (glyphs[i] instanceof LinkLinkGlyph)
        {
            relation = ((LinkLinkGlyph)glyphs[i]).relation; 
            link = ((LinkLinkGlyph)glyphs[i]).link;
        }
        else if(glyphs[i] instanceof RelationKnobGlyph)
            relation = ((RelationKnobGlyph)glyphs[i]).getRelation();
        // For a LinkLinkGlyph, the link is taken in preference to its relation when both are set.
        // Glyphs that give neither are skipped, so the target array and the cleared array stay
        // parallel.
        if(link!=null)
            linkArray.add(link);
        else if(relation!=null)
            linkArray.add(relation);
        else continue;
        clearArray.add(glyphs[i]);
    }
    // The targets are gathered into an Array typed to BRelation and cast to BRelation[], and the
    // same array is handed to the warning and to the Artifact.
    BRelation relations[] = (BRelation[])linkArray.trim();
    //Verify operation intended
    if(WbUtil.compositeDeletionWarning(ws, relations)==2) return null;
    LinkGlyph cleared[] = (LinkGlyph[])clearArray.trim();
    // The grid is cleared only here, between min and max P/Q of each glyph, and not in redo or
    // undo.
    for (int i=0; i<cleared.length; ++i)
        ws.grid.set(cleared[i].getMinP(), cleared[i].getMinQ(), cleared[i].getMaxP(), cleared[i].getMaxQ(), 0);
    Artifact art = new Artifact(relations); 
    art.redo(); 
    return art; 
  } 

  //////////////////////////////////////////////////////////// 
  // Artifact 
  //////////////////////////////////////////////////////////// 

  class Artifact implements CommandArtifact 
  { 
    Artifact(BRelation[] relations) 
    {   
        this.relations=relations;
    } 

    public void redo() throws Exception
    { 
      // Once undone, the artifact cannot be redone; this check and the undone flag enforce that.
      if (undone) throw new Exception("Cannot redo delete relations command");

      parents = new BComponent[relations.length];
      BComponent comp = ws.controller.container;
      Context tx = Transaction.start(comp, null);
      for (int i=0; i<relations.length; ++i)        
      {   
          // Each parent is captured before removal so that undo can re-add the relation to the
          // same component.
          parents[i]=relations[i].getParent().asComponent();
          parents[i].remove(relations[i].getPropertyInParent(), tx);
      }
      Transaction.end(comp, tx);
    } 

    public void undo() throws Exception
    { 
      BComponent comp = ws.controller.container;
      Context tx = Transaction.start(comp, null);
      for (int i=0; i<relations.length; ++i)      
      {          
          // This relies on parents having been filled by an earlier redo; the null name does not
          // reuse the removed property's name.
          parents[i].add(null, relations[i], tx);
      }
      Transaction.end(comp, tx);
      undone=true;
    } 

    BRelation[] relations; 
    BComponent[] parents;
    boolean undone; 
  } 

  ////////////////////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////////////////////

  BWireSheetPane ws; 
}
