/*
 * Tracks a link being dragged out of a slot's hot spot and, on release, maybe adds a link between
 * two components. The constructor records the press point and sets the cursor. mouseDragged and
 * mousePulsed move the free end of the line and repaint, and paintFx draws the line. mouseReleased
 * first returns the sheet to NormalState. It then checks the glyph and hot spot under the pointer
 * and, if every check passes, invokes a LinkCommand whose artifact adds the BLink and can undo it.
 */
package com.tridium.wiresheet.states;

import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.Glyph;
import com.tridium.wiresheet.WsState;
import com.tridium.wiresheet.commands.WsCommand;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;

/**
 * LinkState is the state while a link is dragged from a slot's hot
 * spot.  Released over the opposite hot spot of another slot, it links
 * the source slot (zone 1, right end) to the target slot (zone 2, left
 * end); released anywhere else it makes nothing.
 */
public class LinkState
  extends WsState
{
  /**
   * The zone is the hot spot the drag began on: 1 shows the source cursor and any other value
   * shows the target cursor. Both ends of the line start at the press point.
   */
  public LinkState(BWireSheetPane ws, Glyph start, int zone, double mx, double my)
  {
    super(ws);
    this.start = start;
    this.zone = zone;
    this.x0 = mx;
    this.y0 = my;
    this.x1 = mx;
    this.y1 = my;
    ws.getCanvas().setMouseCursor(zone == 1 ? linkSourceCursor : linkTargetCursor);
  }

  /**
   * Only the free end moves; the repaint makes paintFx draw the line again to the new point.
   */
  public void mouseDragged(BMouseEvent event)
  {
    x1 = event.getX();
    y1 = event.getY();
    ws.getCanvas().repaint();
  }

  public void mousePulsed(BMouseEvent event)
  {
    // When pulseViewport reports true, the pulse is handled as a drag so the line's free end keeps
    // up with the pointer.
    if (pulseViewport(event)) mouseDragged(event);
  }

  public void mouseReleased(BMouseEvent event)
  {
    // The state changes before any check, so every early return below still leaves link mode.
    transition(new NormalState(ws));

    // Canvas coordinates become grid cells; with a wixel of 10, x 57 gives p 5.
    int p = (int)(event.getX() / ws.grid.wixel);
    int q = (int)(event.getY() / ws.grid.wixel);
    Glyph end = ws.getCanvas().getRootGlyph().descendentAt(p, q);
    if (end == null || end == start) return;

    // The hot spot is looked up relative to the end glyph's absolute origin. A 0 means the pointer
    // is on no hot spot; a value equal to zone means both ends are the same kind, which cannot be
    // linked.
    int endZone = end.getLinkHotSpot(p - end.absP(), q - end.absQ());
    if (endZone == 0 || endZone == zone) return;

    // A drag that began on a zone 2 (target) hot spot runs backwards, so the end glyph becomes the
    // source.
    Glyph source = zone == 1 ? start : end;
    Glyph target = zone == 1 ? end : start;
    if (source.getLinkComponent() == null || target.getLinkComponent() == null) return;
    if (source.getLinkSlot() == null || target.getLinkSlot() == null) return;
    // Both glyphs must give a component and a slot, and the two components must differ.
    if (source.getLinkComponent() == target.getLinkComponent()) return;

    new LinkCommand(source.getLinkComponent(), source.getLinkSlot(), target.getLinkComponent(), target.getLinkSlot()).invoke();
  }

  public void paintFx(Graphics g)
  {
    g.setBrush(BColor.black);
    g.strokeLine(x0, y0, x1, y1);
  }

////////////////////////////////////////////////////////////////
// LinkCommand
////////////////////////////////////////////////////////////////

  /**
   * Adds the link to the target component, with undo.
   */
  class LinkCommand extends WsCommand
  {
    /**
     * Captures both ends so the artifact can redo and undo without the glyphs.
     */
    LinkCommand(BComponent source, Slot sourceSlot, BComponent target, Slot targetSlot)
    {
      super(LinkState.this.ws, "ws.link");
      this.source = source;
      this.sourceSlot = sourceSlot;
      this.target = target;
      this.targetSlot = targetSlot;
    }

    public CommandArtifact doInvoke() throws Exception
    {
      CommandArtifact artifact = new CommandArtifact()
      {
        // The added property is kept in prop so undo removes exactly this link. Each redo adds a
        // new one and replaces prop.
        public void redo()
        {
          prop = target.add("link?", new BLink(source.getHandleOrd(), sourceSlot.getName(), targetSlot.getName(), true));
          ws.controller.reload();
        }

        public void undo()
        {
          target.remove(prop);
          ws.controller.reload();
        }
      };
      // The first invoke performs the add; the returned artifact then carries undo and redo.
      artifact.redo();
      return artifact;
    }

    final BComponent source, target;
    final Slot sourceSlot, targetSlot;
    Property prop;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final Glyph start;
  /**
   * 1 for a drag from a source hot spot, 2 for one from a target hot spot.
   */
  private final int zone;
  private final double x0, y0;
  private double x1, y1;
}
