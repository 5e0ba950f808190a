/*
 * Base for link glyphs that are anchored at a target component and built from either a BLink or a
 * BRelation. Each constructor sets exactly one of link or relation, which isLink and isRelation
 * report. Each constructor also finds the target slot or relation bar and takes the colour code
 * from BWsOptions.
 */
package com.tridium.wiresheet;

import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;

public abstract class LinkLinkGlyph extends LinkGlyph
{
  protected LinkLinkGlyph(BWireSheetPane ws, BLink link, StdComponentGlyph targetComp)
  {
    // The key is "Link:" plus the target handle and the link name.
    super(ws, "Link:" + targetComp.handle + "." + link.getName());
    this.link       = link;
    this.relation   = null;
    this.targetComp = targetComp;
    this.targetSlot = targetComp.getVisibleSlotBar(link.getTargetSlotName());
    this.linkColorCode = BWsOptions.make().toLinkColorCode(link);
  }

  protected LinkLinkGlyph(BWireSheetPane ws, BRelation relation, StdComponentGlyph targetComp,
    StdComponentGlyph sourceComp)
  {
    super(ws, targetComp);
    // The relation key is set only when both component glyphs are given; it joins the target
    // handle, the source handle and the relation name.
    if (targetComp != null & sourceComp != null)
      selectionKey = "Relation:" + targetComp.handle + '.' +
	    sourceComp.handle + '.' + relation.getName();
    this.link       = null;
    this.relation   = relation;
    this.targetComp = targetComp;
    // Relations attach to a relation bar rather than a slot bar.
    this.targetSlot = targetComp.getVisibleRelationBar(relation, true);
    this.linkColorCode = BWsOptions.make().toLinkColorCode(relation);
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////
  
  public StdComponentGlyph getTargetComponentGlyph() { return targetComp; }

  public SlotBarGlyph getTargetSlotGlyph() { return targetSlot; }
    
  public int getLinkColorCode() { return linkColorCode; }
  
  /**
   * True only for glyphs built with the BLink constructor.
   */
  public boolean isLink()
  {
    return link != null;
  }
  
  public boolean isRelation()
  {
    return relation != null;
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public final BLink      link;
  /**
   * Null for plain links, while link is null for relations.
   */
  public final BRelation  relation;

  StdComponentGlyph targetComp;
  SlotBarGlyph      targetSlot;
  int               linkColorCode;
}
