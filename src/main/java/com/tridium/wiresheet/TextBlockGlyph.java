/*
 * Draws a wire sheet text block. The component's text, colors, border flag and font are copied
 * into fields at construction and on every property change. They are then painted on screen scaled
 * to the grid's wixel size, or printed at the printer's scale. A block with a transparent
 * background, no non-empty line and no border paints a hatched outline instead, so it stays
 * visible. Selection shows an outline with four corner handles, and the grid is filled only for
 * selectable blocks.
 */
package com.tridium.wiresheet;

import com.tridium.ui.PaintUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WiresheetTheme;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.BWsTextBlock;

public class
TextBlockGlyph
    extends ComponentGlyph
{
////////////////////////////////////////////////////////////////
// External API
////////////////////////////////////////////////////////////////

  public
  TextBlockGlyph(BWireSheetPane ws, BComponent component, BWsAnnotation anno)
  {
    super(ws, component, anno);
    // Loads the fields that paint and print read.
    mapConfig();
  }

  public boolean isSelectable()
  {
    return ((BWsTextBlock)component).getSelectable();
  }

  protected void
  fillGrid()
  {
    // Non-selectable blocks skip the grid filling that the superclass does.
    if (isSelectable())
      super.fillGrid();
  }

////////////////////////////////////////////////////////////////
// Glyph Overrides
////////////////////////////////////////////////////////////////

  protected void
  doLayout(Glyph[] kids)
  {
    setWixelBounds(p, q, ww, wh);
  }

  public void
  paint(Graphics g)
  {
    if ( (bg.getAlpha() == 0) && !hasText && !border )
    {
      g.setBrush(hatchFg);
      g.strokeRect(0, 0, pw-1, ph-1);
      PaintUtil.fillHatched(g, 0, 0, pw, ph);
    }
    else
    {
      g.setBrush(bg);
      g.fillRect(0, 0, pw, ph);
      g.setBrush(fg);

      if (border)
        g.strokeRect(0, 0, pw-1, ph-1);

      // Scales the font by wixel/12; for example, size 12 at wixel 6 gives 12 - 12*6/12 = 6, and
      // wixel 12 keeps full size.
      double fontSize = font.getSize() - (font.getSize() * (12.0 - ws.grid.wixel)/12.0);
      BFont ft = WsController.getFont(font, (int)fontSize);
      g.setFont(ft);

      double th = ft.getHeight();

      // Baseline of the first line, centered vertically; for example, ph 60, th 15 and two lines
      // give (60-30)/2 + 15 - descent. Max pins text taller than the block to the top.
      double ty = Math.max(0, (ph - (th * text.length)) / 2.0) + th - ft.getDescent();

      for (int i=0; i<text.length; ++i)
      {
        g.drawString(text[i], 5.0, ty);
        ty += th;
      }
    }
  }

  public void
  paintSelection(Graphics g)
  {
    double w = pw;
    double h = ph;

    WiresheetTheme theme = Theme.wiresheet();

    // draw outer box
    g.setBrush(theme.glyph().getSelectionForeground(this));
    // Drawn one pixel outside the glyph so the outline does not cover its border.
    g.strokeRect(-1, -1, w+1.0, h+1.0);

    // draw corner handles
    g.fillRect(-3, -3, 5, 5);
    g.fillRect(w-2, -3, 5, 5);
    g.fillRect(-3, h-2, 5, 5);
    g.fillRect(w-2, h-2, 5, 5);

    // outline the handles
    g.setBrush(theme.glyph().getSelectionBackground(this));
    g.strokeRect(-4, -4, 6, 6);
    g.strokeRect(w-3, -4, 6, 6);
    g.strokeRect(-4, h-3, 6, 6);
    g.strokeRect(w-3, h-3, 6, 6);
  }

  public ResizeZone
  getResizeAt(double x, double y)
  {
    return ResizeZone.make(this, x, y);
  }

  public void
  print(WsPrinting printer)
  {
    Graphics g = printer.graphics;
    // Size comes from the wixel dimensions times the printer's wixel rather than the screen pixel
    // size.
    double w = ww * printer.wixel;
    double h = wh * printer.wixel;

    printer.graphics.push();
    try
    {
      printer.graphics.clip(0, 0, w-1, h-1);
      if (border)
        g.strokeRect(0, 0, w-1, h-1);
      if (!hasText) return;

      double th = font.getHeight();
      double ty = Math.max(0, (h - (th * text.length)) / 2.0) + th - font.getDescent();

      for (int i=0; i<text.length; ++i)
      {
        // A null foreground prints as black.
        g.setBrush(fg.isNull() ? BColor.black : fg);
        g.setFont(font);
        // ty is already the baseline for each line.
        g.drawString(text[i], 5.0, ty);
        ty += th;
      }
    }
    finally { printer.graphics.pop(); }
  }

  public void
  changed(String propName)
  {
    super.changed(propName);
    mapConfig();
    repaint();
  }

////////////////////////////////////////////////////////////////
// Internal
////////////////////////////////////////////////////////////////

  private void
  mapConfig()
  {
    try
    {
      BWsTextBlock c = (BWsTextBlock)component;
      // Splits on newlines and trims each line; hasText is true only when some line is non-empty.
      text = TextUtil.splitAndTrim(c.getText(), '\n');
      hasText = false;
      for(int i=0; i<text.length; i++)
        if (text[i].length() > 0)
        {
          hasText = true;
          break;
        }
      border = c.getBorder();
      fg = BColor.make(c.getForeground());
      bg = BColor.make(c.getBackground());
      // If any step throws, the fields set before it keep their new values and the later ones keep
      // their old values.
      font = (BFont)BFont.DEFAULT.decodeFromString(c.getFont());
    }
    catch(Exception e) { e.printStackTrace(); }
  }

  public BWsAnnotation
  toAnnotation()
  {
    // Records the block's grid position and size.
    return BWsAnnotation.make(p, q, ww, wh);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  String[] text;
  BColor fg = BColor.black;
  BColor bg = BColor.white;
  BFont font = BFont.DEFAULT;
  boolean border;
  boolean hasText;
}
