package com.tridium.wiresheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.tridium.kitControl.math.BMultiply;
import com.tridium.wiresheet.commands.ArrangeCommand;
import com.tridium.wiresheet.commands.DeleteLinksCommand;
import com.tridium.wiresheet.commands.MoveGlyphsCommand;
import com.tridium.wiresheet.states.ThumbnailDragState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;

import javax.baja.gx.Graphics;
import javax.baja.gx.Point;

import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.BFolder;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.BWsTextBlock;
import javax.baja.wiresheet.BWireSheet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The wire sheet view on a folder holding two kitControl blocks, A.out linked to B.inA.
 */
class WireSheetTest
{
  BComponent a, b;
  BWireSheetPane ws;

  @BeforeEach
  void open()
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("wireSheet?", folder);
    a = new BMultiply();
    b = new BMultiply();
    folder.add("A", a);
    folder.add("B", b);
    b.add("link?", new BLink(a.getHandleOrd(), "out", "inA", true));

    BWireSheet view = new BWireSheet();
    new BWidgetShell().setContent(view);
    view.loadValue(folder);
    ws = view.getWireSheetPane();
  }

  @Test
  void showsAGlyphPerChildAndTheLinkBetweenThem()
  {
    assertEquals(2, ws.controller.getAllComponentGlyphs().length);
    LinkGlyph[] links = linkGlyphs();
    assertEquals(1, links.length);
    assertSame(glyph(a), links[0].getSourceComponentGlyph());
    assertSame(glyph(b), links[0].getTargetComponentGlyph());
  }

  @Test
  void deleteLinkThenUndo() throws Exception
  {
    ws.selection.select(linkGlyphs()[0]);
    CommandArtifact undo = new DeleteLinksCommand(ws).invoke();
    assertEquals(0, b.getLinks().length);

    undo.undo();
    assertEquals(1, b.getLinks().length);
    ws.controller.reload();
    assertEquals(1, linkGlyphs().length);
  }

  @Test
  void cancellingTheCompositeWarningKeepsTheLinkOnTheGrid() throws Exception
  {
    BLink link = b.getLinks()[0];
    b.setFlags(link.getPropertyInParent(), Flags.COMPOSITE);
    int cells = usedCells();
    ws.selection.select(linkGlyphs()[0]);
    ToIntFunction<BDialog> responder = BDialog.responder;
    BDialog.responder = d -> BDialog.CANCEL;
    try { assertNull(new DeleteLinksCommand(ws).invoke()); }
    finally { BDialog.responder = responder; }
    assertEquals(1, b.getLinks().length);
    assertEquals(cells, usedCells());
  }

  @Test
  void arrangeTakesEveryGlyphByDefault() throws Exception
  {
    new ArrangeCommand(ws).invoke();
    assertEquals(1, glyph(a).p);
    assertEquals(1, glyph(a).q);
  }

  @Test
  void aTextBlockPrintsItsTextWhereItPaintsIt()
  {
    BWsTextBlock note = new BWsTextBlock();
    note.set(BWsTextBlock.text, BString.make("Note"));
    a.getParent().asComponent().add("note", note);
    ws.controller.reload();
    List<Double> ys = new ArrayList<>();
    WsPrinting printing = new WsPrinting();
    printing.graphics = new Graphics() { public void drawString(String s, double x, double y) { ys.add(y); } };
    printing.wixel = ws.grid.wixel;
    glyph(note).paint(printing.graphics);
    glyph(note).print(printing);
    assertEquals(ys.get(0), ys.get(1));
  }

  @Test
  void moveSavesTheAnnotationAndUndoPutsItBack() throws Exception
  {
    ComponentGlyph g = glyph(a);
    int p = g.p, q = g.q;
    CommandArtifact undo = new MoveGlyphsCommand(ws, new ComponentGlyph[] { g }, 3, 1).invoke();
    assertEquals(p + 3, ((BWsAnnotation)a.get("wsAnnotation")).p);
    assertEquals(q + 1, glyph(a).q);

    undo.undo();
    assertEquals(p, ((BWsAnnotation)a.get("wsAnnotation")).p);
    assertEquals(q, ((BWsAnnotation)a.get("wsAnnotation")).q);
  }

  @Test
  void draggingFromAnOutputToAnInputLinksThem()
  {
    // A sits at wixel (2,2), 8 wide: its out bar is the third row; B's inC bar is its sixth row.
    int w = ws.grid.wixel;
    double sx = (glyph(a).p + glyph(a).ww - 1) * w + 1, sy = (glyph(a).q + 2) * w + 1;
    double tx = glyph(b).p * w + 1, ty = (glyph(b).q + 5) * w + 1;

    ws.controller.mouseMoved(mouse(BMouseEvent.MOUSE_MOVED, sx, sy));
    ws.controller.mousePressed(mouse(BMouseEvent.MOUSE_PRESSED, sx, sy));
    ws.controller.mouseDragged(mouse(BMouseEvent.MOUSE_DRAGGED, tx, ty));
    ws.controller.mouseReleased(mouse(BMouseEvent.MOUSE_RELEASED, tx, ty));

    assertEquals(1, b.getLinks(b.getSlot("inC")).length);
    assertEquals("out", b.getLinks(b.getSlot("inC"))[0].getSourceSlotName());
    assertEquals(2, linkGlyphs().length);
  }

  @Test
  void aRelationKnobBarHasHotSpotsAtBothEnds()
  {
    RelationKnobBarGlyph bar = new RelationKnobBarGlyph(ws, glyph(a), a, "r");
    bar.ww = 8;
    assertEquals(2, bar.getLinkHotSpot(0, 0));
    assertEquals(0, bar.getLinkHotSpot(4, 0));
    assertEquals(1, bar.getLinkHotSpot(7, 0));
  }

  @Test
  void theOptionsPlaceAndHideTheThumbnailAndShowTheGrid()
  {
    BWsOptions options = BWsOptions.make();
    BThumbnail thumb = ws.getThumbnail();
    ws.setBounds(0, 0, 600, 400);
    ws.relayout();
    // grid lines run the grid's full height, on the screen (wixel 12) and printed (wixel 10)
    AtomicInteger lines = new AtomicInteger();
    Graphics g = new Graphics()
    {
      public void strokeLine(double x1, double y1, double x2, double y2)
      {
        if (y1 == 0 && (y2 == ws.grid.getWixelHeight() * 12 || y2 == ws.grid.getWixelHeight() * 10)) lines.incrementAndGet();
      }
    };
    WsPrinting printing = new WsPrinting();
    printing.graphics = g;
    printing.wixel = 10;
    try
    {
      // ctrl-dragged by its point 10,10 to 410,210: the drag writes its place from the right and bottom
      new ThumbnailDragState(ws, new Point(thumb.getX() + 10, thumb.getY() + 10), 410, 210);
      assertEquals(400, thumb.getX());
      assertEquals(200, thumb.getY());
      options.setShowThumbnail(false);
      ws.relayout();
      assertFalse(thumb.isVisible());

      ws.getCanvas().paint(g);
      ws.getCanvas().getRootGlyph().print(printing);
      assertEquals(2 * (ws.grid.getWixelWidth() + 1), lines.getAndSet(0));
      options.setShowGrid(false);
      ws.getCanvas().paint(g);
      ws.getCanvas().getRootGlyph().print(printing);
      assertEquals(0, lines.get());
    }
    finally
    {
      options.setShowThumbnail(true);
      options.setShowGrid(true);
      options.setThumbnailX(-5);
      options.setThumbnailY(5);
    }
  }

  private int usedCells()
  {
    int n = 0;
    for (int p = 0; p < ws.grid.getWixelWidth(); p++)
      for (int q = 0; q < ws.grid.getWixelHeight(); q++)
        if (ws.grid.get(p, q) != 0) n++;
    return n;
  }

  private ComponentGlyph glyph(BComponent c) { return ws.controller.toComponentGlyph(c.getHandleOrd()); }

  private LinkGlyph[] linkGlyphs()
  {
    Glyph[] kids = ws.getCanvas().getLinkLayer().getChildGlyphs();
    LinkGlyph[] links = new LinkGlyph[kids.length];
    System.arraycopy(kids, 0, links, 0, kids.length);
    return links;
  }

  private BMouseEvent mouse(int id, double x, double y)
  {
    return new BMouseEvent(id, ws.getCanvas(), 0, x, y, 1, false);
  }
}
