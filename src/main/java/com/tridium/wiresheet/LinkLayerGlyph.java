/*
 * Manages the wiresheet pane's layer of link glyphs and link knob glyphs. It selects links by
 * rectangle or by source and target handles and slot names, removes the knob glyph for a knob id,
 * lists the visible links under a point, and paints children in reverse order. Selections go
 * through the pane's shared selection object, and selecting a link by name also scrolls the pane
 * to it.
 */
package com.tridium.wiresheet;

import com.tridium.sys.engine.NKnob;

import java.util.Comparator;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Knob;

public class LinkLayerGlyph
  extends LayerGlyph
{
  LinkLayerGlyph(BWireSheetPane ws)
  {
    super(ws);
  }

  /** Select children of this layer whose pixel bounding box is
      entirely contained within the specified rectangle.  
      
      Note that overridden from LayerGlyph to select only selectable
      LinkGlyphs.
  */
  public void selectAllInPixelRect(RectGeom r)
  {
    Glyph[] kids = getChildGlyphs();
    for (int i=0; i<kids.length; i++)
    {
      LinkGlyph kid = (LinkGlyph)kids[i];
      if (kid.isSelectable() && kid.inside(r))
        ws.selection.select(kid);
    }    
  }
  
  public void removeKnobGlyph(Knob knob)
  {
    // Knobs are matched by id, not identity, so a knob glyph built for another object with the
    // same id is removed too.
    int id = ((NKnob)knob).id;
    Glyph[] kids = getChildGlyphs();
    for (int i=0; i<kids.length; i++)
    {
      if (kids[i] instanceof LinkKnobGlyph)
      {
        LinkKnobGlyph glyph = (LinkKnobGlyph)kids[i];
        if (glyph.knob.id == id)
        {
          remove(glyph);
          // Only the first matching knob glyph is removed.
          return;
        }
      }    
    }    
  }

  public void paint(Graphics g)
  {
    Glyph[] children = getChildGlyphs();
    // Painting from the last child to the first makes the first child draw over the rest.
    for(int i = children.length - 1; i >= 0; --i)
    {
      Glyph child = children[i];
      if(child.visible)
        child.paint(g);
    }
  }

  LinkGlyph[] getLinkGlyphsAt(int p, int q)
  {
    Array<LinkGlyph> linkArray = new Array<LinkGlyph>(LinkGlyph.class);

    Glyph[] glyphs = getChildGlyphs();
    for (int i = 0; i < glyphs.length; i++)
    {
      if(glyphs[i] instanceof LinkGlyph
         && glyphs[i].visible
         && glyphs[i].contains(p, q))
        linkArray.add((LinkGlyph)glyphs[i]);
    }

    // Sort the array
    linkArray = linkArray.sort(new Comparator<LinkGlyph>() 
    { 
      public int compare(LinkGlyph o1, LinkGlyph o2) 
      {
        return SortUtil.compare(o1.getStatusMessage(), o2.getStatusMessage());
      } 
    });
    
    return linkArray.trim();
  }

  void selectLink(String sourceHandle, String sourceSlotName, String targetHandle, String targetSlotName)
  {
    Glyph[] glyphs = getChildGlyphs();
    for (int i = 0; i < glyphs.length; i++)
    {
      if (glyphs[i].visible && (glyphs[i] instanceof LinkGlyph))
      {
        LinkGlyph lGlyph = (LinkGlyph)glyphs[i];
        // Only the first visible link matching all four strings is selected.
        if (lGlyph.getGotoLinkSourceHandle().equals(sourceHandle)   &&
            lGlyph.getGotoLinkSourceSlotName().equals(sourceSlotName) &&
            lGlyph.getGotoLinkTargetHandle().equals(targetHandle)   &&
            lGlyph.getGotoLinkTargetSlotName().equals(targetSlotName))
        {
          ws.selection.select(lGlyph);
          // The link's minimum grid coordinates are scaled by the grid's wixel, and the half-pane
          // size makes the scroll bring the area around the link into view.
          RectGeom rg = new RectGeom(lGlyph.getMinP() * ws.grid.wixel,
                                     lGlyph.getMinQ() * ws.grid.wixel,
                                     ws.getWidth()/2.0,
                                     ws.getHeight()/2.0);
          ws.getScrollPane().scrollToVisible(rg);
          return;
        }
      }
    }
  }
}
