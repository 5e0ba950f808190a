package com.tridium.wiresheet.pdf;

import com.tridium.pdf.BIPdfWidget;

import java.util.ArrayList;

import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * BPdfWsTitleBox is the PDF title box which prints graph information.
 *
 */
public class BPdfWsTitleBox extends BWidget implements BIPdfWidget
{
  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfWsTitleBox.class);

  /**
   * Does nothing.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
  }

  //
  // Attributes
  //
  
  /**
   * Add a new line of text to the title box.
   * 
   * @param line The line of text to add to the title box.
   */
  public void addLine(String line)
  {
    lines.add(line);
  }

  /**
   * Remove all lines from the title box.
   */
  public void removeAllLines()
  {
    lines.clear();
  }

  //
  // Widget Overrides
  //
  
  /**
   * Compute the title box preferred size.
   * 
   * @see javax.baja.ui.BWidget#computePreferredSize()
   */
  public void computePreferredSize()
  {
    double pw = 0;
    double ph = 0;

    for(int i = 0; i < lines.size(); i++)
    {
      String s = lines.get(i);
      // Width is the widest line; height grows by one font height per line, so no lines gives only
      // the padding.
      pw = Math.max(pw, font.width(s));
      ph += font.getHeight();
    }

    // A 75 minimum width keeps the box visible when empty or its text is short; the pad is added
    // on both sides after this.
    pw = Math.max(75.0D, pw);
    pw += pad + pad;
    ph += pad + pad;
    setPreferredSize(pw, ph);
  }

  /**
   * Paint the title box borders and text.
   * 
   * @param g The PdfGraphics to use to paint.
   */
  public void paint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();

    double tx = pad;
    // Text is drawn on its baseline, so the first line starts one ascent below the top pad.
    double ty = pad + font.getAscent();

    g.setBrush(BColor.black.toBrush());
    g.setFont(font);

    for(int i = 0; i < lines.size(); i++)
    {
      String s = lines.get(i);
      g.drawString(s, tx, ty);
      ty += font.getHeight();
    }

    // Only the top and left edges are stroked; the canvas border supplies the bottom and right.
    g.strokeLine(0.0D, 0.0D,      w - 1.0D, 0.0D);
    g.strokeLine(0.0D, 0.0D, 0.0D,      h - 1.0D);
  }

  //
  // Attributes
  //

  static Lexicon lex = Lexicon.make("wiresheet");
  /**
   * The font spec comes from the lexicon, so it can change without code changes.
   */
  private BFont font  = BFont.make(lex.getText("ws.pdf.titleBox.font"));
  private double        pad   = 3.0D;
  private ArrayList<String> lines = new ArrayList<>();
}
