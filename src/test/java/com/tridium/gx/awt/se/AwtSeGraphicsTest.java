package com.tridium.gx.awt.se;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BPathGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;

import org.junit.jupiter.api.Test;

class AwtSeGraphicsTest
{
  @Test
  void fillsRectangleWithBrush()
  {
    BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
    AwtSeGraphics g = new AwtSeGraphics(img.createGraphics());
    g.setBrush(BBrush.makeSolid(BColor.red));
    g.fillRect(5, 5, 10, 10);
    g.dispose();
    assertEquals(0xffff0000, img.getRGB(10, 10));
    assertEquals(0, img.getRGB(2, 2));
  }

  @Test
  void fillsRelativePathAndGradient()
  {
    // a triangle (0,0) (16,0) (0,16) written with relative segments
    BPathGeom tri = BPathGeom.make(new IPathGeom.MoveTo(false, 0, 0), new IPathGeom.HLineTo(true, 16),
      new IPathGeom.LineTo(true, -16, 16), new IPathGeom.ClosePath());
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    AwtSeGraphics g = new AwtSeGraphics(img.createGraphics());
    g.setBrush(BBrush.makeSolid(BColor.blue));
    g.fill(tri);
    assertEquals(0xff0000ff, img.getRGB(3, 3));
    assertEquals(0, img.getRGB(13, 13));

    // a left-to-right gradient from black to white over the whole box
    g.setBrush(BBrush.makeLinearGradient(0, BBrush.stop(0, BColor.black), BBrush.stop(100, BColor.white)));
    g.fillRect(0, 0, 16, 16);
    g.dispose();
    int left = img.getRGB(1, 8) & 0xff, right = img.getRGB(14, 8) & 0xff;
    assertEquals(true, left < 40 && right > 215, left + " " + right);
  }

  @Test
  void anUnclippedImageHasClipBoundsCoveringIt()
  {
    BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
    AwtSeGraphics g = new AwtSeGraphics(img.createGraphics());
    IRectGeom clip = g.getClipBounds();
    assertTrue(clip.x() <= 0 && clip.y() <= 0 && clip.x() + clip.width() >= 20 && clip.y() + clip.height() >= 20);
    g.dispose();
  }

  @Test
  void aSegmentAfterCloseStartsAtTheClosedSubpathsStart()
  {
    // a curve from (0,0) to (10,0), closed, then a relative line of 5 from the subpath's start
    Point[] pts = AwtUtil.flatten(BPathGeom.make(new IPathGeom.MoveTo(false, 0, 0),
      new IPathGeom.CurveTo(false, 0, 10, 10, 10, 10, 0), new IPathGeom.ClosePath(), new IPathGeom.LineTo(true, 5, 0)), 0.5);
    assertEquals(5, pts[pts.length-1].x);
    assertEquals(0, pts[pts.length-1].y);
  }

  @Test
  void flattenTurnsPathIntoPoints()
  {
    Point[] pts = AwtUtil.flatten(BPathGeom.make(new IPathGeom.MoveTo(false, 1, 2), new IPathGeom.LineTo(false, 5, 2)), 0.5);
    assertEquals(2, pts.length);
    assertEquals(5, pts[1].x);
    assertThrows(IllegalStateException.class, () -> AwtUtil.flatten(BPathGeom.make(), 0.5));
  }
}
