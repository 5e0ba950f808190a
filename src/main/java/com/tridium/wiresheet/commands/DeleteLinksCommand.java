/*
 * Deletes the links behind the selected link glyphs in one transaction, with undo putting them
 * back. doInvoke collects the BLinks, lets WbUtil show a deletion warning that can cancel the
 * delete, writes 0 to the grid over each affected glyph, then runs the Artifact's redo. The
 * Artifact can be undone once; after undo, redo throws.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.LinkGlyph;
import com.tridium.wiresheet.LinkKnobGlyph;
import com.tridium.wiresheet.LinkLinkGlyph;
import com.tridium.workbench.util.WbUtil;

import javax.baja.nre.util.Array;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Context;
import javax.baja.ui.BAccelerator;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;

////////////////////////////////////////////////////////////////
// DeleteLinksCommand 
////////////////////////////////////////////////////////////////

public class DeleteLinksCommand extends Command 
{ 
  public DeleteLinksCommand(BWireSheetPane ws) 
  { 
    super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.deleteLinks"); 
    accelerator = BAccelerator.make("Ctrl+Delete"); 
    this.ws = ws; 
  } 

  public CommandArtifact doInvoke() throws Exception
  { 
    LinkGlyph[] glyphs = ws.selection.getLinkGlyphs(); 
    // An empty selection returns null before any warning is shown.
    if (glyphs.length == 0) return null; 
    Array linkArray = new Array(BLink.class); 
    Array linkedGlyphArray = new Array(LinkGlyph.class); 
    BLink link; 
    for (int i=0; i<glyphs.length; ++i)
    { 
        link = null;
        if (glyphs[i] instanceof LinkLinkGlyph)
            link = ((LinkLinkGlyph)glyphs[i]).link; 
        else if(glyphs[i] instanceof LinkKnobGlyph)
            link = ((LinkKnobGlyph)glyphs[i]).getLink(); 
        // Glyphs that are neither LinkLinkGlyph nor LinkKnobGlyph, or that have no link, are
        // skipped, so links[i] always matches linkedGlyphs[i].
        if(link!=null)
        {
            linkArray.add(link);
            linkedGlyphArray.add(glyphs[i]);
        }
    }
    
    // A warning result of 2 stops the command here, leaving the grid and the links unchanged.
    BLink links[] = (BLink[])linkArray.trim();
    //Verify operation intended
    if(WbUtil.compositeDeletionWarning(ws, links)==2) return null;
    LinkGlyph[] linkedGlyphs = (LinkGlyph[])linkedGlyphArray.trim();
    // The grid is cleared only here, between min and max P/Q of each glyph, and never in redo or
    // undo.
    for (int i=0; i<linkedGlyphs.length; ++i)
        ws.grid.set(linkedGlyphs[i].getMinP(), linkedGlyphs[i].getMinQ(), linkedGlyphs[i].getMaxP(), linkedGlyphs[i].getMaxQ(), 0);
    Artifact art = new Artifact(links); 
    art.redo(); 
    return art; 
  } 

  //////////////////////////////////////////////////////////// 
  // Artifact 
  //////////////////////////////////////////////////////////// 

  class Artifact implements CommandArtifact 
  { 
    Artifact(BLink[] links) 
    {   
        this.links=links;
    } 

    public void redo() throws Exception
    { 
      // After an undo, redo refuses to run, so each artifact deletes and restores at most once.
      if (undone) throw new Exception("Cannot redo delete links command");

      parents = new BComponent[links.length];
      BComponent comp = ws.controller.container;
      Context tx = Transaction.start(comp, null);
      for (int i=0; i<links.length; ++i)        
      {   
          // The parent must be read before remove, because undo re-adds each link to parents[i];
          // undo therefore needs a prior redo.
          parents[i]=links[i].getParent().asComponent();
          parents[i].remove(links[i].getPropertyInParent(), tx);
      }
      Transaction.end(comp, tx);
    } 

    public void undo() throws Exception
    { 
      BComponent comp = ws.controller.container;
      Context tx = Transaction.start(comp, null);
      for (int i=0; i<links.length; ++i)      
      {          
          // A null name is passed, so the property name the link had before removal is not reused
          // by this call.
          parents[i].add(null, links[i], tx);
      }
      Transaction.end(comp, tx);
      undone=true;
    } 

    BLink[] links; 
    BComponent[] parents;
    boolean undone; 
  } 

  ////////////////////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////////////////////

  BWireSheetPane ws; 
}
