package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.ComponentGlyph;

import javax.baja.ui.CommandArtifact;

/**
 * Moves component glyphs by a number of wixels and saves their new
 * annotations, with undo.  A move that would push a glyph past the top
 * or left edge is cut short so every glyph stays on the sheet.
 */
public class MoveGlyphsCommand
  extends WsCommand
{
  public MoveGlyphsCommand(BWireSheetPane ws, ComponentGlyph[] glyphs, int pDiff, int qDiff)
  {
    super(ws, "ws.move");
    this.glyphs = glyphs;
    for (int i = 0; i < glyphs.length; ++i)
    {
      pDiff = Math.max(pDiff, -glyphs[i].p);
      qDiff = Math.max(qDiff, -glyphs[i].q);
    }
    this.pDiff = pDiff;
    this.qDiff = qDiff;
  }

  public CommandArtifact doInvoke() throws Exception
  {
    if (glyphs.length == 0 || (pDiff == 0 && qDiff == 0)) return null;
    Artifact artifact = new Artifact();
    artifact.redo();
    return artifact;
  }

  class Artifact implements CommandArtifact
  {
    public void redo() throws Exception { move(pDiff, qDiff); }
    public void undo() throws Exception { move(-pDiff, -qDiff); }
  }

  private void move(int dp, int dq)
  {
    for (int i = 0; i < glyphs.length; ++i)
    {
      ComponentGlyph g = glyphs[i];
      ws.grid.set(g.p, g.q, g.ww, g.wh, 0);
      g.setWixelBounds(g.p + dp, g.q + dq, g.ww, g.wh);
    }
    ws.controller.saveAnnotations(glyphs);
  }

  final ComponentGlyph[] glyphs;
  final int pDiff, qDiff;
}
