/*
 * Tracks which glyphs of a wire sheet pane are selected, keeping them in an insertion-ordered list
 * and mirroring each change into the glyph's own selected flag. The select, unselect and clear
 * paths end by asking the pane's controller to update transfer states and then repainting the
 * pane. Accessors filter the list into component, link or relation views, and the component view
 * backs the Subject. Around a reload, preLoad saves each glyph's selected state and clears the
 * maps. postLoad then rebuilds a state-to-glyph map from the new glyph tree and reselects the
 * glyphs whose saved states still match. A separate set, locked on its own monitor, hands out
 * small integer selection indices.
 */
package com.tridium.wiresheet;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.gx.RectGeom;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.ui.Subject;

/**
 * Wire Sheet selection manager.
 *
 */
public class WsSelection implements WsConst
{
  public WsSelection(BWireSheetPane ws)
  {
    this.ws = ws;
  }

  /**
   * Returns a fresh array, so callers can iterate it without holding the lock while the list
   * changes.
   */
  public synchronized Glyph[] get()
  {
    return selection.toArray(new Glyph[selection.size()]);
  }

  public void select(Glyph glyph)
  {
    // The check runs before any state changes, so select never adds a non-selectable glyph to the
    // list.
    if (!glyph.isSelectable()) throw new IllegalStateException();

    // select it
    synchronized(this)
    {
      // An already selected glyph returns early without firing, so duplicates never enter the list
      // and repeated calls cause no repaint.
      if (glyph.isSelected()) return;
      selection.add(glyph);
      glyph.setSelected(true);
      glyph.getParent().toTop(glyph); // paint on top
    }

    // fire
    selectionChanged();
  }

  public void unselect(Glyph glyph)
  {
    if (!glyph.isSelectable()) throw new IllegalStateException();

    // unselect it
    synchronized(this)
    {
      if (!glyph.isSelected()) return;
      // Removes by identity (==), not equals, and stops at the first match; select refuses
      // duplicates, so there is at most one.
      for(int i=0; i<selection.size(); ++i)
        if (selection.get(i) == glyph)
        {
          selection.remove(i);
          break;
        }
      glyph.setSelected(false);
    }

    // fire
    selectionChanged();
  }

  public void selectAll()
  {
    synchronized(this)
    {
      // Each select call below fires its own change notification while this monitor is already
      // held (it is re-entrant), and the call after the block fires once more.
      ComponentGlyph[] glyphs = ws.controller.getAllComponentGlyphs();
      for(int i=0; i<glyphs.length; ++i)
      {
        ComponentGlyph glyph = glyphs[i];
        if (glyph.isSelectable())
          select(glyph);
      }
    }

    // fire
    selectionChanged();
  }

  public void unselectAll()
  {
    // unselect
    synchronized(this)
    {
      // Clears each glyph's flag before emptying the list, so no glyph stays marked selected while
      // missing from the list.
      for(int i=0; i<selection.size(); ++i) selection.get(i).setSelected(false);
      selection.clear();
    }

    // fire
    selectionChanged();
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  private void selectionChanged()
  {
    ws.controller.updateTransferStates();
    ws.repaint();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public ComponentGlyph[] getComponentGlyphs()
  {
    // Locks on this object, the same monitor the select and unselect paths use.
    synchronized(this)
    {
      // Keeps only ComponentGlyph entries, in selection order; the list is typed Glyph, so the
      // toArray call into a ComponentGlyph array does the narrowing.
      ArrayList<Glyph> a = new ArrayList<>();
      for(int i=0; i<selection.size(); ++i)
        if (selection.get(i) instanceof ComponentGlyph)
          a.add(selection.get(i));
      return a.toArray(new ComponentGlyph[a.size()]);
    }
  }

  public BComponent[] getComponents()
  {
    // Works on the snapshot taken by getComponentGlyphs, so the result lines up index for index
    // with that array.
    ComponentGlyph[] glyphs = getComponentGlyphs();
    BComponent[]  components = new BComponent[glyphs.length];
    for(int i=0; i<components.length; ++i)
      components[i] = glyphs[i].component;
    return components;
  }

  public void setComponents(BComponent[] components)
  {
    // Replaces the whole selection; components whose handle ord maps to no glyph on this sheet are
    // skipped, and each match fires its own change notification.
    unselectAll();
    for (int i=0; i<components.length; i++)
    {
      BOrd ord = components[i].getHandleOrd();
      ComponentGlyph glyph = ws.controller.toComponentGlyph(ord);
      if (glyph != null)
        select(glyph);
    }
  }

  public Subject getSubject()
  {
    // Only component glyphs reach the subject; selected links and relations are left out.
    return new Subject(getComponents());
  }

  public LinkGlyph[] getLinkGlyphs()
  {
    synchronized(this)
    {
      ArrayList<Glyph> a = new ArrayList<>();
      for(int i=0; i<selection.size(); ++i)
        if (selection.get(i) instanceof LinkGlyph)
          a.add(selection.get(i));
      return a.toArray(new LinkGlyph[a.size()]);
    }
  }

  public BLink[] getLinks()
  {
    synchronized(this)
    {
      ArrayList<BLink> a = new ArrayList<>();
      for(int i=0; i<selection.size(); ++i)
      {
        // A LinkLinkGlyph contributes its link field and a LinkKnobGlyph its getLink() result;
        // other glyph types are ignored.
        if (selection.get(i) instanceof LinkLinkGlyph)
          a.add(((LinkLinkGlyph)selection.get(i)).link);
        else if (selection.get(i) instanceof LinkKnobGlyph)
          a.add(((LinkKnobGlyph)selection.get(i)).getLink());
      }
      return a.toArray(new BLink[a.size()]);
    }
  }

  public BRelation[] getRelations()
  {
    synchronized(this)
    {
      ArrayList<BRelation> a = new ArrayList<>();
      for(int i=0; i<selection.size(); ++i)
      {
        // A LinkLinkGlyph contributes its relation field here as well, so it shows up in both
        // getLinks and getRelations.
        if (selection.get(i) instanceof LinkLinkGlyph)
          a.add(((LinkLinkGlyph)selection.get(i)).relation);
        else if (selection.get(i) instanceof RelationKnobGlyph)
          a.add(((RelationKnobGlyph)selection.get(i)).getRelation());
      }
      return a.toArray(new BRelation[a.size()]);
    }
  }

////////////////////////////////////////////////////////////////
// Selection Keys
////////////////////////////////////////////////////////////////

  public WsSelectedState[] saveSelectedStates()
  {
    // Uses the snapshot copy, so each glyph saves its state outside the lock; the keys come out in
    // selection order.
    Glyph[] glyphs = get();

    WsSelectedState[] keys = new WsSelectedState[glyphs.length];
    for(int i=0; i<glyphs.length; ++i)
      keys[i] = glyphs[i].saveSelectedState();

    return keys;
  }

  public void restoreSelectedStates(WsSelectedState[] states)
  {
    unselectAll();
    for(int i=0; i<states.length; ++i)
    {
      // The lookup relies on WsSelectedState equality between a saved state and the one
      // addToKeyMap recorded.
      Glyph glyph = byKey.get(states[i]);
      if (glyph != null)
      {
        select(glyph);
        // The glyph joins the selection first, and its saved extra state is applied afterwards.
        glyph.restoreSelectedState(states[i]);
      }
      else
      {
        // the selection key no longer matches any glyph,
        // so notify the key so that it can do some cleanup.
        states[i].cancelRestore();
      }
    }
  }

  public Glyph getSelectableGlyphAt(int p, int q)
  {
    return ws.getCanvas().getRootGlyph().getSelectableGlyphAt(p, q);
  }

////////////////////////////////////////////////////////////////
// ResizeZone
////////////////////////////////////////////////////////////////

  public ResizeZone getResizeAt(double x, double y)
  {
    // Returns the first zone hit in selection order, so the earliest-selected glyph wins where
    // zones overlap; returns null if none is hit.
    for(int i=0; i<selection.size(); ++i)
    {
      Glyph g = selection.get(i);
      ResizeZone zone = g.getResizeAt(x, y);
      if (zone != null) return zone;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Select All Comps
////////////////////////////////////////////////////////////////

  public RectGeom getSelectionPixelBounds()
  {
    // Starts as null, so an empty selection, or one with no component glyphs, returns null rather
    // than an empty rectangle.
    RectGeom bounds = null;
    Glyph[] selection = get();

    for(int i=0; i<selection.length; ++i)
    {
      Glyph g = selection[i];

      if(g instanceof ComponentGlyph)
      {
        RectGeom rect = new RectGeom(g.x, g.y, g.pw, g.ph);
        if(bounds == null)
          bounds = rect;
        else
          RectGeom.bounds(rect, bounds, bounds);
      }
    }

    return bounds;
  }

////////////////////////////////////////////////////////////////
// Persistent Map Ops
////////////////////////////////////////////////////////////////

  WsSelectedState[] preLoad()
  {
    // Must run before the glyph tree is replaced: states are taken from the old glyphs, then the
    // list and key map are emptied.
    WsSelectedState[] states = saveSelectedStates();
    selection.clear();
    byKey.clear();
    return states;
  }

  void postLoad(WsSelectedState[] states)
  {
    // The key map has to be rebuilt from the new tree before restoring; otherwise every lookup
    // misses and every saved state is cancelled.
    addToKeyMap(ws.getCanvas().rootGlyph);
    restoreSelectedStates(states);
  }

  private void addToKeyMap(Glyph g)
  {
    // Walks the whole tree depth first; only selectable glyphs get keys, but the children of
    // non-selectable glyphs are still visited.
    if (g.isSelectable())
    {
      WsSelectedState state = g.saveSelectedState();
      if (byKey.get(state) != null)
        throw new IllegalStateException("Duplicate selection keys: " + state);
      byKey.put(state, g);
    }

    Glyph[] kids = g.getChildGlyphs();
    for(int i=0; i<kids.length; ++i)
      addToKeyMap(kids[i]);
  }

////////////////////////////////////////////////////////////////
// StdSelection Indices
////////////////////////////////////////////////////////////////

  /*
   * Allocates and registers the lowest unused selection index.
   */
  int registerNewStdSelectionIndex()
  {
    synchronized(selectionIndexArray)
    {
      // Scans upward from zero for the first free index; for example, with 0, 1 and 3 registered
      // it returns 2, and with 0 through n-1 registered it returns n.
      for(int i=0;;i++)
      {
        Integer index = new Integer(i);
        if (!selectionIndexArray.contains(index))
        {
          selectionIndexArray.add(index);
          return index;
        }
      }
    }
  }

  /*
   * Registers the given selection index if not already registered.
   */
  void registerStdSelectionIndex(int selectionIndex)
  {
    synchronized(selectionIndexArray)
    {
      Integer index = new Integer(selectionIndex);
      // A repeat registration is ignored, so a single unregister frees the index.
      if (!selectionIndexArray.contains(index))
        selectionIndexArray.add(index);
    }
  }

  /*
   * Unregisters the given selection index.
   */
  void unregisterStdSelectionIndex(int selectionIndex)
  {
    synchronized(selectionIndexArray)
    {
      // A freed index can be handed out again by registerNewStdSelectionIndex, which reuses the
      // lowest gap.
      selectionIndexArray.remove(new Integer(selectionIndex));
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final BWireSheetPane  ws;
  /**
   * Selected glyphs in insertion order; most accessors guard it with this object's monitor.
   */
  private ArrayList<Glyph>  selection = new ArrayList<>();

  /**
   * Maps each selectable glyph's saved selected state to the glyph; only postLoad fills it and
   * preLoad clears it.
   */
  private HashMap<WsSelectedState, Glyph> byKey = new HashMap<>();

  /**
   * Registered std selection indices, guarded by their own monitor rather than this object's lock.
   */
  private Array<Integer> selectionIndexArray = new Array<>(Integer.class);
}
