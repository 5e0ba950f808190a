/*
 * LinkGlyph draws a link as a list of tiles, one per grid cell, with the tiles built by the
 * subclass in buildTiles. On layout, doLayout rebuilds the tiles and fillGrid writes each tile
 * type into the pane's grid while recording the min and max cells. contains, inside and
 * repaintSelection all work from those cells, and the glyph's own wixel bounds are only
 * placeholders. Painting picks a tile image set from the link colour, any highlight taken from a
 * selected endpoint component, and the link's own selection. Printing strokes lines per tile type.
 * Two commands hyperlink to the link's target or to a link-focused view of its parent.
 */
package com.tridium.wiresheet;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.util.Lexicon;

/**
 * LinkGlyph represents a link between a source and a target
 * component glyph, drawn as a path of tiles on the wiresheet grid.
 */
public abstract class LinkGlyph extends Glyph
{

  //////////////////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////////////////

  protected LinkGlyph(BWireSheetPane ws, Object selectionKey)
  {
    super(ws);
    this.selectionKey = selectionKey;
    // This is a placeholder size; the real extent comes from the tiles.
    setWixelBounds(0, 0, 1, 1);  // dummy
  }

  //////////////////////////////////////////////////////////////////////////
  // StdComponentGlyph
  //////////////////////////////////////////////////////////////////////////

  /**
   * Source component glyph that this LinkGlyph is attached to
   */
  public abstract StdComponentGlyph getSourceComponentGlyph();

  /**
   * Target component glyph that this LinkGlyph is attached to
   */
  public abstract StdComponentGlyph getTargetComponentGlyph();

  /**
   * Source SlotBarGlyph that this LinkGlyph is attached to
   */
  public abstract SlotBarGlyph getSourceSlotGlyph();

  /**
   * Target SlotBarGlyph that this LinkGlyph is attached to
   */
  public abstract SlotBarGlyph getTargetSlotGlyph();

  /**
   * Is the LinkGlyph attached to the given ComponentGlyph
   */
  public boolean isLinkedTo(ComponentGlyph glyph)
  {
    // Compares by identity against both endpoints.
    return (glyph == getSourceComponentGlyph()) || (glyph == getTargetComponentGlyph());
  }


  /**
   * Does this glyph represent a relation
   */
  public boolean isRelation() { return false; }



  /**
   * Status message shown when the mouse enters the link
   */
  public abstract String getStatusMessage();

  /**
   * Get the color for this link
   */
  public abstract int getLinkColorCode();


//
////////////////////////////////////////////////////////////////////////////
//// Selection
////////////////////////////////////////////////////////////////////////////

  public boolean isSelectable() { return true; }

  /**
   * The key is fixed at construction, so selection can be restored after a refresh when the
   * subclass passes a stable key.
   */
  public final Object getSelectionKey()
  {
    return selectionKey;
  }

//
////////////////////////////////////////////////////////////////////////////
//// Display
////////////////////////////////////////////////////////////////////////////

  public void popup(double x, double y)
  {
    // A popup on a link shows the same menu as the background.
    ws.controller.doBackgroundPopup(x, y);
  }

  public void mouseEntered()
  {
    showStatus(getStatusMessage());
  }

  //////////////////////////////////////////////////////////////////////////
  // Geom
  //////////////////////////////////////////////////////////////////////////


  public boolean contains(int px, int py)
  {
    // Rejects points outside the cell bounding box before scanning the tiles. With no tiles, or
    // before the first layout, no point matches.
    if (px < minP) return false;
    if (py < minQ) return false;
    if (px > maxP) return false;
    if (py > maxQ) return false;
    Tile[] tiles = this.tiles;
    for(int i=0; i<tiles.length; ++i)
      if (tiles[i].contains(px, py)) return true;
    return false;
  }

  /**
   * Is this LinkGlyph completely contained in the given RectGeom
   */
  public boolean inside(RectGeom r)
  {
    // Converts the origins of the extreme cells to pixels. For example, with wixel 8 and minP 2,
    // the left edge 16 must be at least r.x.
    if (minP * ws.grid.wixel < r.x) return false;
    if (minQ * ws.grid.wixel < r.y) return false;
    if (maxP * ws.grid.wixel > r.x+r.width) return false;
    if (maxQ * ws.grid.wixel > r.y+r.height) return false;
    return true;

  }

  public final void doLayout(Glyph[] kids)
  {
    // The tiles are rebuilt on each layout and the children are ignored. Zero bounds mean the
    // glyph's rectangle has no area.
    this.tiles = buildTiles();
    setWixelBounds(0, 0, 0, 0);  // dummy
  }

  /**
   * With no tiles, min stays at MAX_VALUE and max at MIN_VALUE, so contains rejects every point.
   */
  protected final void fillGrid()
  {
    int minP = Integer.MAX_VALUE;
    int minQ = Integer.MAX_VALUE;
    int maxP = Integer.MIN_VALUE;
    int maxQ = Integer.MIN_VALUE;
    for(int i=0; i<tiles.length; ++i)
    {
      Tile t = this.tiles[i];
      int p = t.p;
      int q = t.q;
      // A later tile in the same cell, from this or another link, overwrites the earlier type.
      ws.grid.set(p, q, t.type);
      minP = Math.min(minP, p);
      minQ = Math.min(minQ, q);
      maxP = Math.max(maxP, p);
      maxQ = Math.max(maxQ, q);
    }

    this.minP = minP;
    this.minQ = minQ;
    this.maxP = maxP;
    this.maxQ = maxQ;
  }

  protected abstract Tile[] buildTiles();

  public void repaintSelection()
  {
    int x = minP * ws.grid.wixel;
    int y = minQ * ws.grid.wixel;
    // The +1 includes the last cell. For example, minP 2, maxP 5 and wixel 8 give x = 16 and w =
    // 32.
    int w = (maxP-minP+1) * ws.grid.wixel;
    int h = (maxQ-minQ+1) * ws.grid.wixel;
    ws.getCanvas().repaint(x, y, w, h);
  }

  public final void paint(Graphics g)
  {
    //check for linkHighlight
    int linkHighlightColorCode = -1;
    // The source's selection index is used first; the target's is used only when the source is not
    // selected. -1 means no highlight.
    if (BWsOptions.make().getLinkHighlighting())
    {
      StdComponentGlyph sourceComp = getSourceComponentGlyph();
      StdComponentGlyph targetComp = getTargetComponentGlyph();
      if (sourceComp != null && sourceComp.isSelected())
        linkHighlightColorCode = sourceComp.getSelectionIndex();
      if (linkHighlightColorCode == -1 && targetComp != null && targetComp.isSelected())
        linkHighlightColorCode = targetComp.getSelectionIndex();

    }
    // The image set is chosen per paint. Each tile is drawn at the pixel x and y computed when the
    // tile was built.
    TileImages.Wimages wimages = TileImages.get(getLinkColorCode(), linkHighlightColorCode, isSelected());
    Tile[] tiles = this.tiles;
    for(int i=0; i<tiles.length; ++i)
    {
      Tile t = this.tiles[i];
      wimages.paint(g, ws.grid.wixel, t.type, t.x, t.y);
    }
  }

  public void paintSelection(Graphics g)
  {
    // since our color indicates selection,  selection
    // actually has no visual result
  }

  //////////////////////////////////////////////////////////////////////////
  // Printing
  //////////////////////////////////////////////////////////////////////////

  public void print(WsPrinting p)
  {
    Graphics g = p.graphics;
    g.setBrush(BColor.black.toBrush());
    Tile[] tiles = this.tiles;
    double wixel = p.wixel;
    for(int i=0; i<tiles.length; ++i)
    {
      Tile t = this.tiles[i];

     // When paintLinks is off, tiles of types 3 and 4 are skipped, and so are their name labels.
     if ( !p.paintLinks && (t.type==4 || t.type==3) ) continue;

      double x = t.p * wixel;
      double y = t.q * wixel;
      printTile(p, x, y, t.type);
      // A type 4 tile puts the name one wixel plus 2 to the right; a type 3 tile starts it one
      // wixel to the left. The baseline sits the small font's ascent below the tile top.
      if (t.type == 4)
      {
        if (linkName != null)
        {
          g.setFont(p.small);
          g.drawString(linkName, x + wixel + 2, y+p.small.getAscent());
        }
      }
      else if (t.type == 3)
      {
        if (linkName != null)
        {
          g.setFont(p.small);
          g.drawString(linkName, x -wixel, y+p.small.getAscent());
        }
      }
    }
  }


  private void printTile(WsPrinting p, double x, double y, int type)
  {
    Graphics g = p.graphics;
    double w = p.wixel;
    // h is half a wixel. Types 1, 3 and 4 draw a horizontal midline, 2 a vertical one, and 5 and 6
    // a cross. Types 7 to 10 join the midpoints of two edges: left to top, left to bottom, top to
    // right, and bottom to right. Any other type is reported on standard output and not drawn.
    double h = w/2;
    switch(type)
    {
      case 1:  g.strokeLine(x, y+h,  x+w, y+h); break;
      case 2:  g.strokeLine(x+h, y,  x+h, y+w); break;
      case 3:  g.strokeLine(x, y+h,  x+w, y+h); break;
      case 4:  g.strokeLine(x, y+h,  x+w, y+h); break;
      case 5:
      case 6:  g.strokeLine(x, y+h,  x+w, y+h); g.strokeLine(x+h, y,  x+h, y+w); break;
      case 7:  g.strokeLine(x, y+h,  x+h, y); break;
      case 8:  g.strokeLine(x, y+h,  x+h, y+w); break;
      case 9:  g.strokeLine(x+h, y,  x+w, y+h); break;
      case 10: g.strokeLine(x+h, y+w,x+w, y+h); break;
      default: System.out.println("???printTile??? " + type);
    }
  }


  //////////////////////////////////////////////////////////////////////////
  // GotoCommand
  //////////////////////////////////////////////////////////////////////////

  BOrd getGotoOrd() { throw new IllegalStateException(); }

  /**
   * The no-argument form binds to the canvas under the key base "linkGoto".
   */
  class GotoCommand extends Command
  {
    GotoCommand()
    {
      super(ws.getCanvas(), lex, "linkGoto");
    }

    GotoCommand(BWidget owner, Lexicon lexicon, String keyBase)
    {
      super(owner, lexicon, keyBase);
    }

    public CommandArtifact doInvoke(CommandEvent event)
    {
      BOrd ord = getGotoOrd();
      // An ord starting with "h:" is resolved against the controller's container and replaced by
      // the component's nav ord before the hyperlink is made.
      if(ord.toString().startsWith("h:"))
      {
        BComponent c = (BComponent)ord.get(ws.controller.container);
        ord = c.getNavOrd();
      }
      ws.getWbShell().hyperlink(new HyperlinkInfo(ord, event.getInputEvent()));

      return null;
    }
  }

  /**
   * These default to empty, so GotoLinkCommand sends empty values unless a subclass overrides
   * them.
   */
  String getGotoLinkSourceHandle() {return "";}
  String getGotoLinkSourceSlotName() {return "";}
  String getGotoLinkTargetHandle() {return "";}
  String getGotoLinkTargetSlotName() {return "";}

  /**
   * Determines the component handle of the given ord.
   */
  protected String getHandleFromOrd(BOrd ord)
  {
    // Returns the body of the first query with scheme "h". Otherwise it resolves the ord and uses
    // the component's handle, and a non-component result throws.
    OrdQuery[] queries = ord.parse();

    for(int i=0; i<queries.length; i++)
    {
      if( queries[i].getScheme().equals("h") )
        return queries[i].getBody();
    }

    BObject obj = ord.get(ws.controller.container);
    if( obj.isComponent() )
      return obj.asComponent().getHandle().toString();
    else
      throw new IllegalStateException();
  }

  /**
   * Goto Link command.
   *
   */
  protected class GotoLinkCommand extends Command
  {
    protected GotoLinkCommand()
    {
      super(ws.getCanvas(), lex, "linkGotoLink");
    }

    protected GotoLinkCommand(BWidget owner, Lexicon lexicon, String keyBase)
    {
      super(owner, lexicon, keyBase);
    }

    public CommandArtifact doInvoke(CommandEvent event) throws Exception
    {
      BOrd ord = getGotoOrd();
      // The goto ord is resolved against the view's current value space. The new ord is the
      // parent's nav ord, then "|view:" with the view type, then sHandle, sSlot, tHandle and tSlot
      // joined by ';', for example "N|view:T?sHandle=a;sSlot=out;tHandle=b;tSlot=in".
      BComponent gotoComp = (BComponent)ord.get(ws.getView().getCurrentValueSpace());
      BComponent gotoParent = (BComponent)gotoComp.getParent();

      StringBuffer ordBuff = new StringBuffer();
      ordBuff.append(gotoParent.getNavOrd().toString());
      ordBuff.append("|view:");
      ordBuff.append(ws.getView().getType().toString()).append("?");
      ordBuff.append("sHandle").append("=").append(getGotoLinkSourceHandle()).append(";");
      ordBuff.append("sSlot").append("=").append(getGotoLinkSourceSlotName()).append(";");
      ordBuff.append("tHandle").append("=").append(getGotoLinkTargetHandle()).append(";");
      ordBuff.append("tSlot").append("=").append(getGotoLinkTargetSlotName());
      ws.getWbShell().hyperlink(
        new HyperlinkInfo(BOrd.make(ordBuff.toString()), event.getInputEvent()));

      return null;
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Tile
  //////////////////////////////////////////////////////////////////////////

  public static class Tile
  {
    /**
     * Pixel x and y are fixed from the pane's wixel size at construction. For example, p 4 with
     * wixel 8 gives x = 32.
     */
    public Tile(int p, int q, int type, BWireSheetPane ws)
    {
      this.p = p;
      this.q = q;
      this.x = p * ws.grid.wixel;
      this.y = q * ws.grid.wixel;
      this.type = type;
    }

    public final boolean contains(int px, int py)
    {
      // Matches only the tile's own grid cell.
      return p == px && q == py;
    }

    public String toString()
    {
      return "" + p + "," + q + "," + x + "," + y + "," + type;
    }

    final int p, q, x, y;
    final int type;
  }

  public int getMinP()
  {
    return minP;
  }

  public int getMinQ()
  {
    return minQ;
  }

  public int getMaxP()
  {
    return maxP;
  }

  public int getMaxQ()
  {
    return maxQ;
  }

//
/////////////////////////////////////////////////////////////////////////////
//// Fields
/////////////////////////////////////////////////////////////////////////////
//
  Tile[] tiles = new Tile[0];
  /**
   * The cell bounding box recorded by the last fillGrid.
   */
  int minP, minQ, maxP, maxQ;
  Object selectionKey;
  /**
   * When null, printing draws no name label.
   */
  String linkName = null;

}
