package com.tridium.wiresheet;

import com.tridium.sys.engine.NKnob;
import com.tridium.util.LinkUtil;
import com.tridium.wiresheet.commands.PinSlotsCommand;
import com.tridium.wiresheet.states.NormalState;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.gx.BFont;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.ui.BMenu;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.BWsTextBlock;
import javax.baja.wiresheet.BWireSheet;

/**
 * WsController builds the glyph model of the container's children
 * (a glyph per child component at its wire sheet annotation, and a link
 * glyph per link), hands the canvas's input events to the current
 * WsState, and keeps the model in step with the components.
 */
public class WsController
  implements WsConst
{
  public WsController(BWireSheetPane ws)
  {
    this.ws = ws;
    this.state = new NormalState(ws, this);
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  public WsState getState() { return state; }

  public void setState(WsState state)
  {
    this.state = state;
    ws.getCanvas().repaint();
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Build the glyphs of the container's children and their links.  The
   * selection is kept across the load by its keys.
   */
  public void load(BComponent container)
  {
    this.container = container;
    WsSelectedState[] states = ws.selection.preLoad();

    LayerGlyph root = ws.getCanvas().makeRootGlyph();
    LinkLayerGlyph linkLayer = new LinkLayerGlyph(ws);
    byHandle.clear();

    if (container != null)
    {
      BComponent[] kids = container.getChildComponents();
      for (int i = 0; i < kids.length; ++i)
      {
        BComponent kid = kids[i];
        BWsAnnotation anno = annotation(kid, i);
        ComponentGlyph glyph = kid instanceof BWsTextBlock ?
          new TextBlockGlyph(ws, kid, anno) :
          new StdComponentGlyph(ws, kid, anno);
        root.add(glyph);
        byHandle.put(String.valueOf(kid.getHandleOrd()), glyph);
      }
      if (BWsOptions.make().getShowLinks()) addLinks(root, linkLayer);
      if (BWsOptions.make().getShowRelations()) addRelations(root, linkLayer);
    }

    ws.getCanvas().setRootGlyph(root, linkLayer);
    ws.relayout();
    ws.selection.postLoad(states);
    ws.getThumbnail().postLoad();
  }

  public void reload()
  {
    load(container);
  }

  public void deactivated()
  {
    setState(new NormalState(ws, this));
  }

  /**
   * The annotation saved on the component, or a place in a grid of
   * columns for a component that has none.
   */
  private static BWsAnnotation annotation(BComponent c, int index)
  {
    BValue v = c.get(wsAnnotationName);
    if (v instanceof BWsAnnotation) return (BWsAnnotation)v;
    return BWsAnnotation.make(2 + (index / 5) * 20, 2 + (index % 5) * 12, 0);
  }

  private void addLinks(LayerGlyph root, LinkLayerGlyph linkLayer)
  {
    Glyph[] kids = root.getChildGlyphs();
    for (int i = 0; i < kids.length; ++i)
    {
      if (!(kids[i] instanceof StdComponentGlyph)) continue;
      StdComponentGlyph glyph = (StdComponentGlyph)kids[i];

      // links into this component: from a glyph on the sheet, or a stub
      BLink[] links = glyph.component.getLinks();
      for (int j = 0; j < links.length; ++j)
      {
        BComponent source = links[j].getSourceComponent();
        StdComponentGlyph sourceGlyph = source == null ? null : toStd(byHandle.get(String.valueOf(source.getHandleOrd())));
        if (sourceGlyph != null)
          linkLayer.add(new SheetLinkGlyph(ws, links[j], glyph, sourceGlyph));
        else
          linkLayer.add(new LinkStubGlyph(ws, links[j], glyph));
      }

      // links out of this component to components off the sheet: knobs
      Knob[] knobs = glyph.component.getKnobs();
      for (int j = 0; j < knobs.length; ++j)
      {
        BComponent target = knobs[j].getTargetComponent();
        if (target != null && byHandle.containsKey(String.valueOf(target.getHandleOrd()))) continue;
        linkLayer.add(new LinkKnobGlyph(ws, new NKnob(knobs[j].getLink()), glyph));
      }
    }
  }

  /**
   * A stub at the relation bar of each relation a component on the
   * sheet holds.
   */
  private void addRelations(LayerGlyph root, LinkLayerGlyph linkLayer)
  {
    Glyph[] kids = root.getChildGlyphs();
    for (int i = 0; i < kids.length; ++i)
    {
      if (!(kids[i] instanceof StdComponentGlyph)) continue;
      StdComponentGlyph glyph = (StdComponentGlyph)kids[i];
      BRelation[] relations = glyph.component.getComponentRelations();
      for (int j = 0; j < relations.length; ++j)
        if (!relations[j].getType().is(BLink.TYPE))
          linkLayer.add(new RelationStubGlyph(ws, relations[j], glyph));
    }
  }

  private static StdComponentGlyph toStd(ComponentGlyph g)
  {
    return g instanceof StdComponentGlyph ? (StdComponentGlyph)g : null;
  }

////////////////////////////////////////////////////////////////
// Glyph access
////////////////////////////////////////////////////////////////

  public ComponentGlyph[] getAllComponentGlyphs()
  {
    ArrayList<ComponentGlyph> list = new ArrayList<>();
    Glyph[] kids = ws.getCanvas().getRootGlyph().getChildGlyphs();
    for (int i = 0; i < kids.length; ++i)
      if (kids[i] instanceof ComponentGlyph) list.add((ComponentGlyph)kids[i]);
    return list.toArray(new ComponentGlyph[list.size()]);
  }

  /**
   * The glyph of the component with the handle ord, or null.
   */
  public ComponentGlyph toComponentGlyph(BOrd handleOrd)
  {
    return byHandle.get(String.valueOf(handleOrd));
  }

  /**
   * Save each glyph's place and size on its component.
   */
  public void saveAnnotations(ComponentGlyph[] glyphs)
  {
    for (int i = 0; i < glyphs.length; ++i)
    {
      BComponent c = glyphs[i].component;
      BWsAnnotation anno = glyphs[i].toAnnotation();
      Property prop = c.getProperty(wsAnnotationName);
      if (prop == null)
        c.add(wsAnnotationName, anno, Flags.HIDDEN | Flags.READONLY);
      else
        c.set(prop, anno);
    }
    ws.grid.clearLinks();
    ws.relayout();
  }

////////////////////////////////////////////////////////////////
// Zoom
////////////////////////////////////////////////////////////////

  /**
   * Grow (positive) or shrink (negative) the wixel by two pixels a step,
   * between 4 and 30 pixels.
   */
  public void zoom(int steps)
  {
    setWixel(ws.grid.wixel + 2 * steps);
  }

  public void zoomReset()
  {
    setWixel(12);
  }

  private void setWixel(int wixel)
  {
    wixel = Math.max(4, Math.min(30, wixel));
    if (wixel == ws.grid.wixel) return;
    ws.grid.wixel = wixel;
    reload();
  }

////////////////////////////////////////////////////////////////
// Commands and popups
////////////////////////////////////////////////////////////////

  /**
   * Enable the commands that need a selection.
   */
  public void updateTransferStates()
  {
    WsCommands c = ws.commands;
    if (c.deleteRelations == null) return;
    boolean links = ws.selection.getLinkGlyphs().length > 0;
    c.deleteRelations.setEnabled(links);
    c.editRelation.setEnabled(ws.selection.getLinkGlyphs().length == 1);
    c.editRelationTags.setEnabled(ws.selection.getRelations().length > 0);
  }

  public void doBackgroundPopup(double x, double y)
  {
    BMenu menu = new BMenu();
    menu.add("selectAll", ws.commands.selectAll);
    menu.add("arrange", ws.commands.arrange);
    menu.add("deleteLinks", ws.commands.deleteRelations);
    BWireSheet view = ws.getView();
    if (view != null) menu = view.makeBackgroundPopup(menu);
    if (menu != null) menu.open(ws.getCanvas(), x, y);
  }

  /**
   * The popup of a component glyph: pin slots for a standard glyph,
   * then whatever the view adds.
   */
  public BMenu makeComponentPopup(ComponentGlyph glyph)
  {
    BMenu menu = new BMenu();
    if (glyph instanceof StdComponentGlyph)
      menu.add("pinSlots", new PinSlotsCommand(ws, (StdComponentGlyph)glyph));
    BWireSheet view = ws.getView();
    return view != null ? view.makeComponentPopup(menu, glyph.component) : menu;
  }

  /**
   * Add a command per link glyph at the wixel that selects it.
   */
  public void addLinkSelection(BMenu menu, int p, int q)
  {
    LinkGlyph[] glyphs = ws.getCanvas().getLinkLayer().getLinkGlyphsAt(p, q);
    for (int i = 0; i < glyphs.length; ++i)
    {
      final LinkGlyph glyph = glyphs[i];
      menu.add(null, new Command(ws.getCanvas(), glyph.getStatusMessage())
      {
        public CommandArtifact doInvoke()
        {
          ws.selection.unselectAll();
          ws.selection.select(glyph);
          return null;
        }
      });
    }
  }

////////////////////////////////////////////////////////////////
// Component events
////////////////////////////////////////////////////////////////

  /**
   * A change of the container or of a link or annotation rebuilds the
   * model; another property change of a child updates its glyph.
   */
  public void handleComponentEvent(BComponentEvent event)
  {
    if (event.getId() != BComponentEvent.PROPERTY_CHANGED) return;
    BComponent source = event.getSourceComponent();
    if (source == container || event.getValue() instanceof BLink ||
        wsAnnotationName.equals(event.getSlotName()))
    {
      reload();
      return;
    }
    ComponentGlyph glyph = source == null ? null : toComponentGlyph(source.getHandleOrd());
    if (glyph != null) glyph.changed(event.getSlotName());
  }

////////////////////////////////////////////////////////////////
// Input events
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e) { state.mousePressed(e); }
  public void mouseReleased(BMouseEvent e) { state.mouseReleased(e); }
  public void mouseEntered(BMouseEvent e) { state.mouseEntered(e); }
  public void mouseExited(BMouseEvent e) { state.mouseExited(e); }
  public void mouseMoved(BMouseEvent e) { state.mouseMoved(e); }
  public void mouseDragged(BMouseEvent e) { state.mouseDragged(e); }
  public void mousePulsed(BMouseEvent e) { state.mousePulsed(e); }
  public void mouseWheel(BMouseWheelEvent e) { state.mouseWheel(e); }
  public void keyPressed(BKeyEvent e) { state.keyPressed(e); }
  public void keyReleased(BKeyEvent e) { state.keyReleased(e); }
  public void keyTyped(BKeyEvent e) { state.keyTyped(e); }

////////////////////////////////////////////////////////////////
// Fonts
////////////////////////////////////////////////////////////////

  /**
   * The font at the size, cached.
   */
  public static BFont getFont(BFont font, int size)
  {
    String key = font.encodeToString() + "@" + size;
    synchronized (fonts)
    {
      BFont f = fonts.get(key);
      if (f == null) fonts.put(key, f = BFont.make(font, size));
      return f;
    }
  }

////////////////////////////////////////////////////////////////
// SheetLinkGlyph
////////////////////////////////////////////////////////////////

  /**
   * A link whose source and target glyphs are both on the sheet, routed
   * from the right end of the source bar across to the middle column,
   * up or down it, and on into the left end of the target bar.
   */
  static class SheetLinkGlyph extends LinkLinkGlyph
  {
    SheetLinkGlyph(BWireSheetPane ws, BLink link, StdComponentGlyph targetComp, StdComponentGlyph sourceComp)
    {
      super(ws, link, targetComp);
      this.sourceComp = sourceComp;
      this.sourceSlot = sourceComp.getVisibleSlotBar(link.getSourceSlotName());
    }

    public StdComponentGlyph getSourceComponentGlyph() { return sourceComp; }
    public SlotBarGlyph getSourceSlotGlyph() { return sourceSlot; }
    public String getStatusMessage() { return LinkUtil.toDisplay(link); }

    public Tile[] buildTiles()
    {
      if (sourceSlot == null || targetSlot == null) return new Tile[0];
      int sp = sourceSlot.absP() + sourceSlot.ww, sq = sourceSlot.absQ();
      int tp = targetSlot.absP() - 1, tq = targetSlot.absQ();
      ArrayList<Tile> tiles = new ArrayList<>();
      if (tp < sp)
      {
        // no room to route: a stub at each end
        tiles.add(new Tile(sp, sq, LINK_STUB_S, ws));
        tiles.add(new Tile(tp, tq, LINK_STUB_T, ws));
        return tiles.toArray(new Tile[tiles.size()]);
      }
      int mid = (sp + tp) / 2;
      for (int p = sp; p < mid; ++p) tiles.add(new Tile(p, sq, LINK_H, ws));
      if (sq == tq)
        tiles.add(new Tile(mid, sq, LINK_H, ws));
      else
      {
        boolean down = tq > sq;
        tiles.add(new Tile(mid, sq, down ? LINK_L2D : LINK_L2U, ws));
        for (int q = Math.min(sq, tq) + 1; q < Math.max(sq, tq); ++q) tiles.add(new Tile(mid, q, LINK_V, ws));
        tiles.add(new Tile(mid, tq, down ? LINK_R2U : LINK_R2D, ws));
      }
      for (int p = mid + 1; p <= tp; ++p) tiles.add(new Tile(p, tq, LINK_H, ws));
      return tiles.toArray(new Tile[tiles.size()]);
    }

    public void popup(double mx, double my)
    {
      BMenu menu = new BMenu();
      menu.add(null, new com.tridium.wiresheet.commands.DeleteLinksCommand(ws));
      ws.controller.addLinkSelection(menu, (int)(mx / ws.grid.wixel), (int)(my / ws.grid.wixel));
      menu.open(ws.getCanvas(), mx, my);
    }

    final StdComponentGlyph sourceComp;
    final SlotBarGlyph sourceSlot;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final BWireSheetPane ws;
  public BComponent container;
  private WsState state;
  private final HashMap<String, ComponentGlyph> byHandle = new HashMap<>();
  private static final HashMap<String, BFont> fonts = new HashMap<>();
}
