/*
 * Draws onto a wrapped Graphics2D, turning brushes, pens, transforms and geometry into their AWT
 * peers before each call. One switch set by useAntiAliasing controls anti-aliasing for both
 * geometry and text, and string drawing swaps in font hints only for the call. The line and rect
 * fields are reused scratch shapes, and each call that uses them resets them just before use.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.awt.AwtGraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.IGeom;

/**
 * AwtSeGraphics is the Java SE implementation of
 * the generic Graphics class hierarchy.
 *
 */
public class AwtSeGraphics
  extends AwtGraphics
{

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public AwtSeGraphics(Graphics2D g)
  {
    super(g);
  }

///////////////////////////////////////////////////////////////
// Rendering Hints
///////////////////////////////////////////////////////////////

  public void useAntiAliasing(boolean b)
  {
    // The flag is stored before any hints are set, because setAntiAliasHints reads it at the end.
    aaOff = !b;
    Toolkit tk = Toolkit.getDefaultToolkit();
    Map<?,?> map = (Map<?,?>)
      tk.getDesktopProperty("awt.font.desktophints");
    // The desktop font hints keep their other keys, but setAntiAliasHints below overwrites the
    // text anti-aliasing value they set.
    if(map != null)
      g.addRenderingHints(map);
    else
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    setAntiAliasHints();
  }

///////////////////////////////////////////////////////////////
// Graphics
///////////////////////////////////////////////////////////////

  public void setBrush(BBrush b)
  {
    brush = b;
    g.setPaint(AwtSeEnv.peer(b));

    // Inverse brushes draw in XOR mode against white; any other brush resets to paint mode, so an
    // earlier inverse brush does not carry over.
    if(b.getPaint() instanceof BBrush.Inverse)
    {
      g.setXORMode(Color.white);
    }
    else
      g.setPaintMode();
  }

  public void setPen(BPen p)
  {
    pen = p;
    g.setStroke(AwtSeEnv.peer(p));
  }

  public void transform(BTransform transform)
  {
    g.transform(AwtSeEnv.peer(transform));
  }

  public void translate(double x, double y)
  {
    g.translate(x, y);
  }

///////////////////////////////////////////////////////////////
// Clip
///////////////////////////////////////////////////////////////

  @Override public void clip(double x, double y, double w, double h)
  {
    // Graphics2D.clip intersects with the current clip, so repeated calls can only narrow it.
    rect.setRect(x, y, w, h);
    g.clip(rect);
  }

///////////////////////////////////////////////////////////////
// Text
///////////////////////////////////////////////////////////////

  @Override public void drawString(String str, double x, double y)
  {
    // The call after the string restores the geometry and text settings from aaOff.
    setFontAntiAliasHints();
    super.drawString(str, x, y);
    setAntiAliasHints();
  }

  @Override public void drawString(char[] data, int offset, int length, double x, double y)
  {
    setFontAntiAliasHints();
    super.drawString(data, offset, length, x, y);
    setAntiAliasHints();
  }

///////////////////////////////////////////////////////////////
// Paint
///////////////////////////////////////////////////////////////

  public void stroke(IGeom geom)
  {
    g.draw(AwtSeEnv.peer(geom).shape());
  }

  public void fill(IGeom geom)
  {
    g.fill(AwtSeEnv.peer(geom).shape());
  }

  public void strokeLine(double x1, double y1, double x2, double y2)
  {
    // a line whose end points are the same is drawn as a dot
    if(x1 == x2 && y1 == y2)
      fillRect(x1, y1, 1, 1);
    else
    {
      this.line.setLine(x1, y1, x2, y2);
      g.draw(this.line);
    }
  }

  public void fillRect(double x, double y, double width, double height)
  {
    this.rect.setRect(x, y, width, height);
    g.fill(this.rect);
  }

  public void strokeRect(double x, double y, double width, double height)
  {
    this.rect.setRect(x, y, width, height);
    g.draw(this.rect);
  }

///////////////////////////////////////////////////////////////
// AntiAlias Hints
///////////////////////////////////////////////////////////////

  // Text is drawn without geometry anti-aliasing; text anti-aliasing
  // is turned off when the font is not anti-aliased
  private void setFontAntiAliasHints()
  {
    // For an anti-aliased font the text hint stays as setAntiAliasHints last left it, so a set
    // aaOff still keeps text anti-aliasing off.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       RenderingHints.VALUE_ANTIALIAS_OFF);
    if(!this.font.isAntiAliased())
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
  }

  // Normal geometry and text are drawn WITH anti-aliasing unless it has been turned off
  private void setAntiAliasHints()
  {
    // Both hints are set every time, so this also undoes whatever setFontAntiAliasHints changed.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                       aaOff ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                       aaOff ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF : RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
  }

  /**
   * Starts false, so the first hint reset after a string draw turns anti-aliasing on even if
   * useAntiAliasing was never called.
   */
  private boolean aaOff;

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  Line2D.Double line = new Line2D.Double();
  /**
   * Shared by clip, fillRect and strokeRect; strokeLine also reaches it through fillRect for a
   * zero-length line.
   */
  Rectangle2D.Double rect = new Rectangle2D.Double();

/////////////////////////////////////////////////////////////
// Check if new system is using Anti Aliasing
/////////////////////////////////////////////////////////////

  boolean useAA = false;
}
