/*
 * Draws a relation as an arrow stub just right of its target component's slot bar; the source end
 * is not drawn, so the source accessors return null. The constructor hands the relation and target
 * glyph to LinkLinkGlyph and then builds a selection key. The popup menu, double-click and goto
 * helpers work like those of RelationKnobGlyph. Here, though, the ends come from the relation's
 * endpoint ord and the target component's handle ord.
 */
package com.tridium.wiresheet;

import com.tridium.util.LinkUtil;
import com.tridium.wiresheet.commands.DeleteRelationsCommand;

import javax.baja.naming.BOrd;
import javax.baja.sys.BRelation;
import javax.baja.ui.BMenu;
import javax.baja.ui.Command;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * RelationStubGlyph renders relations as arrow stub links.
 */
public class RelationStubGlyph
  extends LinkLinkGlyph
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected RelationStubGlyph(BWireSheetPane ws, BRelation relation, StdComponentGlyph targetComp)
  {
    super(ws, relation, targetComp, null);
    // The key joins the endpoint ord, the target handle and the relation id, so it differs
    // whenever any of those three parts differs.
    this.selectionKey = "Relation:"
                      + relation.getEndpointOrd()
                      + "."
                      + targetComp.handle
                      + "."
                      + relation.getId();
  }

///////////////////////////////////////////////////////////////
// Link
///////////////////////////////////////////////////////////////

  public boolean isRelation(){ return true; }

  BOrd getGotoOrd() { return relation.getEndpointOrd(); }

  public void popup(double mx, double my)
  {
    BMenu menu = new BMenu();
    menu.add(null, new GotoRelationCommand());
    menu.add(null, new GotoCommand());
    menu.add(null, new DeleteRelationsCommand(ws));

    // The mouse point is turned into grid cells by truncating division; for example, my 30 with
    // wixel 12 gives q 2.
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
    return getHandleFromOrd(relation.getEndpointOrd());
  }

  protected String getGotoLinkSourceSlotName()
  {
    return relation.getRelationId();
  }

  protected String getGotoLinkTargetHandle()
  {
    return getHandleFromOrd(targetComp.component.getHandleOrd());
  }

  protected String getGotoLinkTargetSlotName()
  {
    return relation.getRelationId();
  }

  public void doubleClicked(BMouseEvent event)
  {
    Command cmd = new GotoRelationCommand();
    cmd.invoke(new CommandEvent(event));
  }

  public StdComponentGlyph getSourceComponentGlyph() { return null; }
  public SlotBarGlyph getSourceSlotGlyph() { return null; }
  public String getStatusMessage()
  {
    // The status text is built on the first request and cached in statusMessage for later hovers.
    if (statusMessage == null)
      statusMessage = LinkUtil.toDisplay(relation);
    return statusMessage;
  }

  public void findLinks(WsPrinting p)
  {
    linkName = p.addStubLink(LinkUtil.toDisplaySource(link), LinkUtil.toDisplayTarget(link));
  }

  public Tile[] buildTiles()
  {
    if (targetSlot == null)
    {
      System.out.println("ERROR: RelationStubGlyph.noTargetSlot: " + relation);
      return new Tile[0];
    }


    // The tile goes in the first cell past the bar's right end; absP 20 and ww 8 put it at column
    // 28.
    int p = targetSlot.absP()+targetSlot.ww;
    int q = targetSlot.absQ();
    return new Tile[] { new Tile(p, q, 4, ws) };
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  String statusMessage;
}
