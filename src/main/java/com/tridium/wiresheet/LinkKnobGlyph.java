/*
 * Draws a wire-sheet link that is stored as a knob, a link record with source and target ords and
 * slot names, seen only from its source end. The constructor finds the source slot bar, then looks
 * up the matching BLink on the target component to get the colour code and the composite flag. The
 * glyph is a single tile to the right of the source slot bar. Its popup, double-click and printing
 * all read the knob's display text and ords through LinkUtil.
 */
package com.tridium.wiresheet;

import com.tridium.sys.engine.NKnob;
import com.tridium.util.LinkUtil;
import com.tridium.wiresheet.commands.DeleteLinksCommand;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Knob;
import javax.baja.ui.BMenu;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BMouseEvent;

public class LinkKnobGlyph extends LinkGlyph
{
  protected LinkKnobGlyph(BWireSheetPane ws,
                          Knob           knob,
                          StdComponentGlyph sourceComp)
  {
    // The selection key joins the source component handle and the knob id;
    // LinkLayerGlyph.removeKnobGlyph matches glyphs by that same id.
    super(ws, "Knob:" + sourceComp.handle + "." + ((NKnob)knob).id);
    this.knob     = (NKnob) knob;
    this.sourceComp = sourceComp;
    // This can be null when no visible slot bar is found; buildTiles then returns no tiles.
    this.sourceSlot = sourceComp.getVisibleSlotBar(knob.getSourceSlotName());

    // getLink resolves and searches the target component, so the colour code and the composite
    // flag come from the target-side link that matches this knob.
    BLink link = getLink();
    linkColorCode = BWsOptions.make().toLinkColorCode(link);
    isComposite = LinkUtil.isCompositeLink(link);
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  public StdComponentGlyph getSourceComponentGlyph() { return sourceComp; }

  /**
   * A knob glyph has only a source end on this sheet, so callers get null for the target
   * component.
   */
  @Override
  public StdComponentGlyph getTargetComponentGlyph() { return null; }

  public SlotBarGlyph getSourceSlotGlyph()    { return sourceSlot; }

  @Override
  public SlotBarGlyph getTargetSlotGlyph()    { return null; }
  
  /**
   * The composite marker " (C)" is added to the knob text; LinkLayerGlyph also uses this string as
   * the sort key for overlapping links.
   */
  public String getStatusMessage()
  {
    return LinkUtil.toDisplay(knob) + (isComposite ? " (C)" : "");
  }
  
  public int getLinkColorCode() { return linkColorCode; }
  
//////////////////////////////////////////////////////////////////////////
// History
//////////////////////////////////////////////////////////////////////////

  @Override
  BOrd getGotoOrd() { return knob.getTargetOrd(); }

//////////////////////////////////////////////////////////////////////////
// Popup Menu
//////////////////////////////////////////////////////////////////////////  

  public void popup(double mx, double my)
  {
    BMenu menu = new BMenu();
    menu.add(null, new GotoLinkCommand());
    menu.add(null, new GotoCommand());
    
    // Composite links get no delete entry, so they can only be followed from this popup.
    if (!isComposite)
      menu.add(null, new DeleteLinksCommand(ws));

    // Converts the pixel position to a grid cell by dividing by the cell size, e.g. mx 95 with
    // wixel 10 gives p 9.
    int p = (int)(mx / ws.grid.wixel);
    int q = (int)(my / ws.grid.wixel);

    ws.controller.addLinkSelection(menu, p, q);

    menu.open(ws.getCanvas(), mx, my);
  }

//////////////////////////////////////////////////////////////////////////
// Utility
//////////////////////////////////////////////////////////////////////////

  @Override
  protected String getGotoLinkSourceHandle()   { return getHandleFromOrd(knob.getSourceOrd());   }

  @Override
  protected String getGotoLinkSourceSlotName() { return knob.getSourceSlotName(); }

  @Override
  protected String getGotoLinkTargetHandle()   { return getHandleFromOrd(knob.getTargetOrd());   }

  @Override
  protected String getGotoLinkTargetSlotName() { return knob.getTargetSlotName(); }
  
//////////////////////////////////////////////////////////////////////////
// Events
//////////////////////////////////////////////////////////////////////////  
  
  public void doubleClicked(BMouseEvent event)
  {
    // A double-click runs the same command as the first popup entry.
    new GotoLinkCommand().invoke(new CommandEvent(event));
  }
  
//////////////////////////////////////////////////////////////////////////
// Printing
//////////////////////////////////////////////////////////////////////////
  
  public void findLinks(WsPrinting p)
  {
    // Keeps the name that the printer gives this link, built from the knob's display source and
    // target.
    linkName = p.addKnobLink(LinkUtil.toDisplaySource(knob), LinkUtil.toDisplayTarget(knob));
  }

//////////////////////////////////////////////////////////////////////////
// Glyph
//////////////////////////////////////////////////////////////////////////

  /**
   * Build a tile for the link knob
   */
  public Tile[] buildTiles()
  {
    // Without a source slot bar there is nowhere to anchor the tile, so the error is logged and an
    // empty array is returned.
    if (sourceSlot == null)
    {
      System.out.println("ERROR: LinkKnobGlyph.noSourceSlot: " + knob);
      return new Tile[0];
    }

    // The tile starts at the right edge of the source bar, on the same row, e.g. absP 12 with ww 8
    // gives p 20.
    int p = sourceSlot.absP() + sourceSlot.ww;
    int q = sourceSlot.absQ();
    return new Tile[] { new Tile(p, q, 4, ws) };
  }

//////////////////////////////////////////////////////////////////////////
// Utility
//////////////////////////////////////////////////////////////////////////

  public BLink getLink()
  {
    // The target ord is resolved against the source component, so ords relative to the source
    // still work.
    BComponent targetComp = (BComponent)knob.getTargetOrd().get(sourceComp.component);
    // The target is leased before its links are read.
    targetComp.lease();
    
    BLink[] links = targetComp.getLinks();
    for (int i = 0; i < links.length; i++)
    {
      // A link matches only when its target slot, source ord and source slot all equal the knob's;
      // the first match wins, and null is returned if none matches.
      if (links[i].getTargetSlotName().equals(knob.getTargetSlotName()) &&
          links[i].getSourceOrd().equals(knob.getSourceOrd()) &&
          links[i].getSourceSlotName().equals(knob.getSourceSlotName()))
      {
        return links[i];
      }
    }
    
    return null;
  }
  
//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  NKnob             knob;
  StdComponentGlyph sourceComp;
  SlotBarGlyph      sourceSlot;
  /**
   * Fixed at construction from the link that matched; it is not updated afterwards.
   */
  int               linkColorCode;
  boolean           isComposite;
}
