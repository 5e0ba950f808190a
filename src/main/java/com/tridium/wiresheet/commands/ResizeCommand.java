/*
 * Moves and resizes component glyphs to a given set of annotations as an undoable step. The
 * constructor snapshots each glyph's current annotation before anything changes. The Artifact
 * applies the new set, saves and reloads. undo swaps the two arrays around a call to redo.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.ComponentGlyph;

import javax.baja.ui.CommandArtifact;
import javax.baja.util.BWsAnnotation;

public class ResizeCommand extends WsCommand
{
  public ResizeCommand(BWireSheetPane ws, ComponentGlyph[] glyphs, BWsAnnotation[] newAnnos)
  {
    super(ws, "ws.move");

    this.glyphs   = glyphs;
    this.newAnnos = newAnnos;

    // The old annotations match the glyphs by index, and redo reads newAnnos at the same indices,
    // so newAnnos needs at least as many entries as glyphs.
    oldAnnos = new BWsAnnotation[glyphs.length];
    for(int i=0; i<glyphs.length; ++i)
      oldAnnos[i] = glyphs[i].toAnnotation();

    this.artifact = new Artifact();
  }
  
  public CommandArtifact doInvoke() throws Exception
  {
    artifact.redo();
    return artifact;
  }

  class Artifact implements CommandArtifact
  {
    public void redo() throws Exception
    {
      for(int i=0; i<glyphs.length; ++i)
      {
        BWsAnnotation a = newAnnos[i];
        // The glyph's old grid cells are set to 0 before its bounds change.
        ws.grid.set(glyphs[i].p, glyphs[i].q, glyphs[i].ww, glyphs[i].wh, 0);
        glyphs[i].setWixelBounds(a.p, a.q, a.wixelWidth, a.wixelHeight);       
      }
      ws.grid.clearLinks();
 
 
      ws.controller.saveAnnotations(glyphs);
      ws.controller.reload();
    }

    public void undo() throws Exception
    {
      swap();
      redo();
      swap();
    }
  }

  void swap()
  {
    BWsAnnotation[] temp = oldAnnos;
    oldAnnos = newAnnos;
    newAnnos = temp;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  ComponentGlyph[] glyphs;
  BWsAnnotation[] oldAnnos;
  BWsAnnotation[] newAnnos;
  Artifact artifact;
}
