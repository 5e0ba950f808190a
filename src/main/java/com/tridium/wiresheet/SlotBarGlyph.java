/*
 * Base class for the bars drawn inside a component glyph, one per slot or relation. make chooses
 * the concrete bar from the wiresheet options and the slot kind. One constructor builds a
 * slot-backed bar, the other a relation-id bar with no slot. doLayout measures the name. paint
 * draws the background, hover highlight, name, the subclass value via paintValue, and a top
 * outline. print renders a plain black version for output.
 */
package com.tridium.wiresheet;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WiresheetTheme;
import com.tridium.workbench.util.SlotBarUtil;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

/**
 * SlotBarGlyph is used to draw the property slot
 * bars within a component.
 */
public abstract class SlotBarGlyph
  extends Glyph
{

///////////////////////////////////////////////////////////////
// Factory
///////////////////////////////////////////////////////////////

  /**
   * Construct a SlotBarGlyph for the specified property.
   */
  public static SlotBarGlyph make(BWireSheetPane ws, ComponentGlyph parent, BComponent comp, Slot slot)
  {

    // Relations are checked before the show-links option, so relation bars still appear when link
    // bars are hidden. Link types are excluded even when they also count as relations.
    if (BWsOptions.make().getShowRelations() && slot.isProperty() )
    {
      Type type = slot.asProperty().getType();
    // don't show BLink as relation
      if( !type.is(BLink.TYPE) && type.is((BRelation.TYPE)))
      {
        BRelation relation = (BRelation)comp.get(slot.asProperty());
        return new RelationBarGlyph(ws, parent, comp, slot.asProperty(), relation.getRelationId());
      }
    }
    // Returning null means no bar is built for this slot.
    if (!BWsOptions.make().getShowLinks()) return null;

    // Any slot that is neither an action nor a topic is treated as a property.
    if (slot.isAction())
      return new ActionBarGlyph(ws, parent, comp, slot.asAction());
    else if (slot.isTopic())
      return new TopicBarGlyph(ws, parent, comp, slot.asTopic());
    else
      return new PropertyBarGlyph(ws, parent, comp, slot.asProperty());

  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  protected SlotBarGlyph(BWireSheetPane ws, ComponentGlyph parent, BComponent component, Slot slot)
  {
    super(ws);
    this.parent    = parent;
    this.component = component;
    this.slot      = slot;
    this.relationId     = null;
    this.name      = component.getDisplayName(slot, null);
    this.statusMessage = slot.toString();
    // Slot-backed bars start visible only when the slot carries the summary flag.
    this.visible = Flags.isSummary(component, slot); // initially visible
  }

  protected SlotBarGlyph(BWireSheetPane ws, ComponentGlyph parent, BComponent component,
                         String relationId, boolean isRelationKnob)
  {
    super(ws);
    this.parent    = parent;
    this.component = component;
    this.slot      = null;
    this.relationId     = relationId;
    // Relation bars have no slot, so the display name is the unescaped relation id, which also
    // serves as the status text. These bars are always visible.
    this.name      = SlotPath.unescape(relationId);
    this.statusMessage = name;
    this.visible = true;
  }

  /**
   * @return <ul> <li>2 if on the left hot spot</li>
   * <li>1 if on the right hot spot</li>
   * <li>0 no hot spot</li>
   * </ul>
   */
  public int getLinkHotSpot(int p, int q)
  {
    // p and q are grid cells relative to the bar, and q must be the first row. With ww 10 and a
    // hot-spot width of 1, p 9 gives 1, p 0 gives 2 and p 5 gives 0. The right check runs first.
    if (q != 0) return 0;
    if (p >= ww-getLinkHotSpotWidth()) return 1;
    if (p < getLinkHotSpotWidth()) return 2;
    return 0;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  public BComponent getLinkComponent() { return component; }

  public Slot getLinkSlot() { return slot; }

  public String getRelationId() { return relationId; }

///////////////////////////////////////////////////////////////
// Glyph
///////////////////////////////////////////////////////////////

  protected void doLayout(Glyph[] kids)
  {
    WiresheetTheme theme = Theme.wiresheet();

    BFont font = (BFont)theme.glyph().getFont(this);
    // Subclasses such as PropertyBarGlyph use nameWidth to keep value text clear of the name, so
    // layout must run before the value is painted.
    nameWidth = WsController.getFont(font, ws.grid.wixel-2).width(name);

  }
  public void paint(Graphics g)
  {
    WiresheetTheme theme = Theme.wiresheet();

    BFont font = (BFont)theme.glyph().getFont(this);
    font = WsController.getFont(font, ws.grid.wixel-2);
    g.setFont(font);

    // A pending move (cut) draws the name, the value and the top edge in the cut color. It skips
    // the background, status fill and hover highlight.
    if (component.isPendingMove())
    {
      // when cut keep name but paint in cutComponentFg color
      g.setBrush(cutComponentFg);
      g.drawString(this.name, nameX, (double)ws.grid.wixel - 2);
      paintValue(g);
      g.strokeLine(1, 0, pw, 0);
      return;
    }


    //if no status background color, draw newest styled slot-bar
    if (statusBg == null)
    {
      // The slot bar image is scaled by wixel/12; with wixel 18 it is drawn at 1.5x.
      g.drawImage(SlotBarUtil.getSlotBar(ws,slot,ww).transform(BTransform.makeScale(ws.grid.wixel/12.0,ws.grid.wixel/12.0)),0,0);
    }
    else  // fill background in status color
    {
      g.setBrush(statusBg);
      g.fillRect(0, 0, pw, ph);
    }

    //paint hilite if component is hilited
    if (getLinkOver() != 0)
    {
      // Hover state 2 shades the left (target) hot spot, and any other nonzero state shades the
      // right (source) one, matching getLinkHotSpot's numbering. The width in cells times wixel
      // gives pixels.
      int hotSpotWidth = getLinkHotSpotWidth() * ws.grid.wixel;
      if (getLinkOver() == 2)
      {
        g.setBrush(linkOverTarget);
        g.fillRect(0, 0, hotSpotWidth, ph);
      }
      else
      {
        g.setBrush(linkOverSource);
        g.fillRect(pw-hotSpotWidth, 0, hotSpotWidth, ph);
      }
    }

    // paint name in foreground color
    if (statusFg != null)
      g.setBrush(statusFg);
    else
      g.setBrush(componentFg);

    g.setFont(font);

    g.drawString(this.name, nameX, ws.grid.wixel - 2);
    paintValue(g);

    // paint top edge
    g.setBrush(theme.glyph().getOutline(this));
    g.strokeLine(1, 0, pw, 0);
  }

  protected void paintValue(Graphics g) { }

  public void print(WsPrinting p)
  {
    Graphics g = p.graphics;
    // The push/pop pair in try/finally restores the printer's graphics state even if drawing
    // throws.
    g.push();
    try
    {
      // Printing uses the printer's wixel instead of the pane's. It clips to the bar, draws the
      // name at the font ascent and adds a bottom rule.
      double w = ww*p.wixel;
      double h = wh*p.wixel;
      g.clip(0.0, 0.0, w, h);

      g.setBrush(BColor.black.toBrush());
      g.setFont(p.plain);
      g.drawString(this.name, 1, p.plain.getAscent());

      g.strokeLine(0, h, w, h);
    }
    finally
    {
      g.pop();
    }
  }

  public void mouseEntered()
  {
    repaint();
    // The status shown is slot.toString() for slot bars, or the relation name for relation bars.
    showStatus(statusMessage);
  }

  public void mouseExited()
  {
    repaint();
  }

  public String toString()
  {
    return super.toString() + " " + name;
  }

///////////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////////

  double calcWidth()
  {
    BFont font = (BFont)Theme.wiresheet().glyph().getFont(this);
    // The width is 6 plus the name's pixel width, so a 50px name gives 56. Subclasses add their
    // own content on top of this.
    return 6+ WsController.getFont(font, ws.grid.wixel-2).width(name);
  }

///////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////

  protected static final int nameX = 3;

  final ComponentGlyph parent;
  final BComponent component;
  final String relationId;
  final Slot slot;
  final String name;
  final String statusMessage;
  protected double nameWidth;
  protected BColor statusBg; //will be non null if status colors exist and are turned on
  protected BColor statusFg;
}
