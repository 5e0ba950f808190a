/*
 * Rearranges component glyphs into top-to-bottom columns, after the user picks in a dialog whether
 * to move all glyphs or only the selected ones. doInvoke records each glyph's old wixel position,
 * computes a new one, and builds an Artifact that moves the glyphs. The glyph list and the four
 * position arrays are fields of the command, and the Artifact reads them directly.
 */
package com.tridium.wiresheet.commands;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.ComponentGlyph;
import com.tridium.wiresheet.Glyph;

import javax.baja.ui.BDialog;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

public class ArrangeCommand extends Command 
{ 
  public ArrangeCommand(BWireSheetPane ws) 
  { 
    // The owning widget is the pane's shell when there is one, otherwise the pane itself;
    // getOwner() later parents the choice dialog.
    super((ws.getShell()!=null?ws.getShell():ws), UiLexicon.bajaui().module, "commands.arrange"); 
    this.ws = ws; 
  } 

  public CommandArtifact doInvoke() throws Exception
  { 
    UiLexicon uiLex = UiLexicon.bajaui();
    BGridPane gp = new BGridPane(1);
    gp.setHalign(BHalign.left);
    ToggleCommandGroup<ToggleCommand> cmgp = new ToggleCommandGroup();
    BRadioButton all = new BRadioButton(cmgp, uiLex.getText("arrange.all"), true);
    BRadioButton sel = new BRadioButton(cmgp, uiLex.getText("arrange.selection"), false);
    gp.add(null, all);
    gp.add(null, sel);
    
    int res = BDialog.open(getOwner(), getLabel(), gp, 3);
    // Only a dialog result of 1 goes on; any other result returns null before any glyph or grid
    // state is touched.
    if (res != 1) return null;
    
    if (all.isSelected()) 
      glyphs = ws.controller.getAllComponentGlyphs(); 
    else
      glyphs = ws.selection.getComponentGlyphs(); 

    pOld = new int[glyphs.length]; 
    qOld = new int[glyphs.length]; 
    pNew = new int[glyphs.length]; 
    qNew = new int[glyphs.length]; 

    // Columns start at wixel (1,1), and maxw holds the widest glyph in the current column. Example
    // with a 20-wixel-high canvas and glyphs 8 high: the first goes to q=1 and the second to q=10,
    // but the third (19+8 is not under 20) opens a new column at q=1.
    int p = 1; int q = 1; int w = 0; int h = 0; int maxw = 0; 
    for (int i=0; i<glyphs.length; ++i)
    { 
      ComponentGlyph g = glyphs[i]; 
      pOld[i] = g.p; 
      qOld[i] = g.q; 

      w = g.ww; 
      h = g.wh; 
      ws.grid.set(g.p, g.q, g.ww, g.wh, 0); 

      if (q+h < ws.getCanvas().getHeight()/ws.grid.wixel)
      { 
        pNew[i] = p; 
        qNew[i] = q; 
        maxw = Math.max(maxw, w); 
      } 
      else
      { 
        p += maxw + 1; 
        // A new column that would start within 6 wixels of the right edge goes back to p=1
        // instead.
        if (p+6 > ws.getCanvas().getWidth()/ws.grid.wixel) p = 1; 
        pNew[i] = p; 
        qNew[i] = q = 1; 
        maxw = w; 
      } 
      q += h+1; 
    } 

    ws.grid.clearLinks(); 

    artifact = new Artifact(); 
    artifact.redo(); 
    return artifact; 
  } 

  class Artifact implements CommandArtifact 
  { 
    public void redo() throws Exception
    { 
      for (int i=0; i<glyphs.length; ++i) 
      { 
        Glyph g = glyphs[i]; 
        g.setWixelBounds(pNew[i], qNew[i], g.ww, g.wh); 
      } 
      ws.controller.saveAnnotations(glyphs); 
    } 

    public void undo() throws Exception
    { 
      // The old positions are applied by swapping them into pNew for one redo, then swapping back,
      // so a later redo moves the glyphs forward again.
      swap(); 
      redo(); 
      swap(); 
    } 
  } 

  void swap() 
  { 
    int[] temp = pOld; 
    pOld = pNew; 
    pNew = temp; 

    temp = qOld; 
    qOld = qNew; 
    qNew = temp; 
  } 

  ////////////////////////////////////////////////////////////////
  // Attributes 
  ////////////////////////////////////////////////////////////////

  BWireSheetPane ws; 
  ComponentGlyph[] glyphs; 
  int[] pOld, qOld, pNew, qNew; 
  Artifact artifact; 
}
