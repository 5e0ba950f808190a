/*
 * Draws a relation knob as a short arrow stub at the left of its source component's relation bar;
 * the far end is not drawn, so both target accessors return null. The knob, source glyph, visible
 * relation bar and color code are resolved once at construction. Tiling, status text, the goto
 * commands and the popup menu all reuse those values. getRelation follows the knob's relation ord
 * to the other component and finds the matching BRelation there.
 */
package com.tridium.wiresheet;

import com.tridium.sys.engine.NRelationKnob;
import com.tridium.util.LinkUtil;
import com.tridium.wiresheet.commands.DeleteRelationsCommand;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelation;
import javax.baja.sys.RelationKnob;
import javax.baja.ui.BMenu;
import javax.baja.ui.Command;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * RelationKnobGlyph renders a relation knob as an arrow
 * stub on its source relation slot.
 */
public class RelationKnobGlyph
  extends LinkGlyph
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected RelationKnobGlyph(BWireSheetPane ws, RelationKnob rKnob, StdComponentGlyph sourceComp)
  {
    // The key combines the source glyph's handle with the knob id, so knobs with different ids on
    // the same component get different strings.
    super(ws, "RelationKnob:"
               + sourceComp.handle
               + "."
               + ((NRelationKnob)rKnob).id);
    this.rKnob = (NRelationKnob)rKnob;
    this.sourceComp = sourceComp;
    // This can be null when the component has no visible bar for this knob; buildTiles then
    // returns no tiles.
    this.sourceSlot = sourceComp.getVisibleRelationBar(rKnob);
    this.linkColorCode = BWsOptions.make().toLinkColorCode(rKnob);
  }

///////////////////////////////////////////////////////////////
// Link
///////////////////////////////////////////////////////////////

  public StdComponentGlyph getSourceComponentGlyph()
  {
    return sourceComp;
  }

  public StdComponentGlyph getTargetComponentGlyph()
  {
    return null;
  }

  public SlotBarGlyph getSourceSlotGlyph()
  {
    return sourceSlot;
  }

  public SlotBarGlyph getTargetSlotGlyph()
  {
    return null;
  }

  public String getStatusMessage()
  {
    return LinkUtil.toDisplay(rKnob);
  }

  public int getLinkColorCode()
  {
    return linkColorCode;
  }

  public boolean isLink()    { return false; }
  public boolean isRelation(){ return true; }

  BOrd getGotoOrd()
  {
    return rKnob.getRelationOrd();
  }

  public void popup(double mx, double my)
  {
    BMenu menu = new BMenu();
    menu.add(null, new GotoRelationCommand());
    menu.add(null, new GotoCommand());
    menu.add(null, new DeleteRelationsCommand(ws));

    // Pixel coordinates are truncated to grid cells; for example, mx 50 with wixel 12 gives p 4.
    int p = (int)(mx/ws.grid.wixel);
    int q = (int)(my/ws.grid.wixel);
    ws.controller.addLinkSelection(menu, p, q);

    menu.open(ws.getCanvas(), mx, my);
  }

  class GotoCommand
    extends LinkGlyph.GotoCommand
  {
    GotoCommand()
    {
      super(ws.getCanvas(), WsConst.lex, "relationGoto");
    }
  }

  protected class GotoRelationCommand
    extends LinkGlyph.GotoLinkCommand
  {
    protected GotoRelationCommand()
    {
      super(ws.getCanvas(), WsConst.lex, "relationGotoRelation");
    }
  }

  protected String getGotoLinkSourceHandle()
  {
    // The goto source is the knob's endpoint ord and the goto target is its relation ord. Both
    // ends use the relation id as the slot name.
    return getHandleFromOrd(rKnob.getEndpointOrd());
  }

  protected String getGotoLinkSourceSlotName()
  {
    return rKnob.getRelationId();
  }

  protected String getGotoLinkTargetHandle()
  {
    return getHandleFromOrd(rKnob.getRelationOrd());
  }

  protected String getGotoLinkTargetSlotName()
  {
    return rKnob.getRelationId();
  }

  public void doubleClicked(BMouseEvent event)
  {
    // Double-click runs the same goto-relation command as the first entry of the popup menu.
    Command cmd = new GotoRelationCommand();
    cmd.invoke(new CommandEvent(event));
  }

  public void findLinks(WsPrinting p)
  {
    linkName = p.addKnobLink(LinkUtil.toDisplaySource(rKnob), LinkUtil.toDisplayTarget(rKnob));
  }

  public Tile[] buildTiles()
  {
    if (sourceSlot == null)
    {
      System.out.println("ERROR: LinkKnobGlyph.noSourceSlot: " + rKnob);
      return new Tile[0];
    }


    // The single tile sits one cell left of the source bar, on the same row. A bar at absP 20,
    // absQ 7 yields a tile at (19, 7).
    int p = sourceSlot.absP()-1;
    int q = sourceSlot.absQ();

    return new Tile[] {
      new Tile(p, q, 3, ws)
    };
  }

  public BRelation getRelation()
  {
    // Resolves the relation ord against the source component and leases the result before reading
    // its relations. It returns the first relation whose id equals the knob's, or null when none
    // matches.
    BComponent targetComp = (BComponent)rKnob.getRelationOrd().get(sourceComp.component);
    targetComp.lease();
    BRelation relations[] = targetComp.getComponentRelations();
    for(int i=0; i<relations.length; i++)
      if (relations[i].getRelationId().equals(rKnob.getRelationId()))
        return relations[i];

    return null;
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  NRelationKnob rKnob;
  StdComponentGlyph sourceComp;
  SlotBarGlyph sourceSlot;
  int linkColorCode;


}
