/*
 * Draws a link stub: a link shown only from its target side, since both source glyph accessors
 * return null. It builds on LinkLinkGlyph, supplying the handles and slot names that the go-to
 * commands use, a popup menu, a cached status text, and one tile anchored beside the target slot.
 */
package com.tridium.wiresheet;

import com.tridium.util.LinkUtil;
import com.tridium.wiresheet.commands.DeleteLinksCommand;

import javax.baja.naming.BOrd;
import javax.baja.sys.BLink;
import javax.baja.ui.BMenu;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BMouseEvent;

public class LinkStubGlyph
  extends LinkLinkGlyph
{
//////////////////////////////////////////////////////////////////////////
// Constructor 
//////////////////////////////////////////////////////////////////////////

  protected LinkStubGlyph(BWireSheetPane ws, BLink link, StdComponentGlyph targetComp)
  {
    super(ws, link, targetComp);
    // Computed once here; popup uses it to leave out the delete entry, and getStatusMessage uses
    // it to add the " (C)" suffix.
    isComposite = LinkUtil.isCompositeLink(link);
  }  
  
//////////////////////////////////////////////////////////////////////////
// Info
//////////////////////////////////////////////////////////////////////////

  BOrd getGotoOrd() { return link.getSourceOrd(); }

  public void popup(double mx, double my)
  {
    BMenu menu = new BMenu();

    menu.add(null, new GotoLinkCommand());
    menu.add(null, new GotoCommand());
    if (!isComposite)
    {
      menu.add(null, new DeleteLinksCommand(ws));
    }
    
    // Pixel position is divided by the grid cell size and truncated, e.g. mx 45 with wixel 10
    // gives column 4.
    int p = (int)(mx / ws.grid.wixel);
    int q = (int)(my / ws.grid.wixel);
    ws.controller.addLinkSelection(menu, p, q);
    
    menu.open(ws.getCanvas(), mx, my);
  }  
  
//////////////////////////////////////////////////////////////////////////
// Goto Component
//////////////////////////////////////////////////////////////////////////

  protected String getGotoLinkSourceHandle() { return getHandleFromOrd(link.getSourceOrd()); }
  protected String getGotoLinkSourceSlotName() { return link.getSourceSlotName(); }

  /**
   * The target handle comes from the target component glyph's own handle ord, not from the link.
   */
  protected String getGotoLinkTargetHandle() { return getHandleFromOrd(targetComp.component.getHandleOrd()); }
  protected String getGotoLinkTargetSlotName() { return link.getTargetSlotName(); }

  public void doubleClicked(BMouseEvent event) { new GotoLinkCommand().invoke(new CommandEvent(event)); }

//////////////////////////////////////////////////////////////////////////
// Dimensions
//////////////////////////////////////////////////////////////////////////

  public StdComponentGlyph getSourceComponentGlyph() { return null; }

  /**
   * Returns null like getSourceComponentGlyph, since the stub has no source side drawn.
   */
  public SlotBarGlyph getSourceSlotGlyph() { return null; }

  public String getStatusMessage()
  {
    // Built on first call and kept, so later calls return the same text.
    if (statusMessage == null)
    {
      statusMessage = LinkUtil.toDisplay(link) + (isComposite ? " (C)" : ""); 
    }
    return statusMessage;
  }

//////////////////////////////////////////////////////////////////////////
// Tiling
//////////////////////////////////////////////////////////////////////////

  public void findLinks(WsPrinting p)
  {
    // The name that the printing pass returns for this stub is kept in linkName.
    linkName = p.addStubLink(LinkUtil.toDisplaySource(link), LinkUtil.toDisplayTarget(link));
  }

  public LinkGlyph.Tile[] buildTiles()
  {
    // With no target slot there is no anchor, so an error is printed and no tiles are returned.
    if (targetSlot == null)
    {
      System.out.println("ERROR: LinkStubGlyph.noTargetSlot: " + link);
      return new LinkGlyph.Tile[0];
    }

    // The tile sits one column left of the target slot on the same row, e.g. slot at (10,5) gives
    // a tile at (9,5).
    int p = targetSlot.absP() - 1;
    int q = targetSlot.absQ();
    return new LinkGlyph.Tile[] { new LinkGlyph.Tile(p, q, 3, ws) };
  }


//////////////////////////////////////////////////////////////////////////
// Instance Fields
//////////////////////////////////////////////////////////////////////////

  String statusMessage;
  boolean isComposite;

}
