package com.tridium.wiresheet.pdf;

import com.tridium.pdf.BIPdfWidget;
import com.tridium.pdf.gx.PdfGraphics;
import com.tridium.wiresheet.BWireSheetPane;
import com.tridium.wiresheet.WsPrinting;

import javax.baja.gx.BColor;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BPdfWsCanvas is the main PDF canvas which contains the BPdfWsTitleBox widget.
 *
 */
public class BPdfWsCanvas extends BWidget implements BIPdfWidget
{
  /////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfWsCanvas.class);
  
  /**
   * Does nothing.
   */
  public void fromWidget(BWidget widget, PdfOp op)
  {
  }

  /**
   * Construct a PdfWsCanvas.
   *
   * @param ws The BWireSheetPane to print.
   * @param wsp The parameters to use to scale and resolution.
   * @param width The page width.
   * @param height The page height.
   */
  public BPdfWsCanvas(BWireSheetPane ws,
                      WsPrinting wsp,
                      double width,
                      double height)
  {
    this.ws       = ws;
    this.wsp      = wsp;
    this.pagew    = width;
    this.pageh    = height;
    // The title box is always added as a child but painted only when showTitleBox is set.
    this.titleBox = new BPdfWsTitleBox();
    add("titleBox", titleBox);
  }

  //
  // Attributes
  //
  
  /**
   * Return the BPdfWsTitleBox widget associated with this 
   * canvas.
   */
  public BPdfWsTitleBox getTitleBox() { return titleBox; }

  //
  // Widget Overrides
  //
  
  /**
   * Compute the page size.
   * 
   * @see javax.baja.ui.BWidget#computePreferredSize()
   */
  public void computePreferredSize()
  {
    setPreferredSize(pagew, pageh);
  }

  /**
   * Layout the canvas and it's title box widget.
   * 
   * @see javax.baja.ui.BWidget#doLayout(javax.baja.ui.BWidget[])
   */
  public void doLayout(BWidget[] kids)
  {
    double w = getWidth();
    double h = getHeight();
    
    this.titleBox.computePreferredSize();
    double bw = titleBox.getPreferredWidth();
    double bh = titleBox.getPreferredHeight();
    // The title box is anchored to the bottom right corner at its preferred size.
    double bx = w - bw;
    double by = h - bh;
    titleBox.setBounds(bx, by, bw, bh);
  }

  /**
   * Paint the Workbench graph onto the PDF graphics.
   *
   * @param g The PdfGraphics to paint onto.
   */
  public void paint(Graphics g)
  {
    g.push();
    try
    {
      // Two pads (left and right) plus one pixel so the graph stays inside the border stroked
      // after the pop.
      double w = getWidth()  - (pad + pad + 1);
      double h = getHeight() - (pad + pad + 1);

      // The title box sits at the bottom of the page, so its height is taken from the graph area
      // only when it is shown.
      if (wsp.showTitleBox) h -= titleBox.getPreferredHeight();

      g.translate(pad, pad);

      // don't let the graph spill out into margins
      g.clip(0, 0, w, h);

      RectGeom r = ws.getCanvas().getRootGlyph().getPrintBounds();

      // Adjust scale to wixel pixels from 1/10 of a point so that
      // wixels are 1/10th extra more zoomed than Workbench
      double ww = r.width  * 10.0D;
      double wh = r.height * 10.0D;

      // The graph is only ever shrunk to fit, never enlarged; one uniform factor keeps the aspect
      // ratio, e.g. 2000x500 into 1000x800 scales by 0.5.
      if ((ww > w) || (wh > h))
      {
        // The smaller ratio wins so both dimensions fit at once.
        double scale = Math.min(w / ww, h / wh);
        g.transform(BTransform.makeScale(scale, scale));
      }

      wsp.graphics = g;
      wsp.wixel    = 10.0D;

      ws.getCanvas().getRootGlyph().print(wsp);
    }
    finally
    {
      // set PdfGraphics transform to null
      ((PdfGraphics)g).tx = null; 
      // Popping restores the state pushed above, so the border and title box below paint without
      // the pad offset, clip or scale.
      g.pop();
    }

    // draw a non-wixel scaled border around the page
    g.setBrush(BColor.black.toBrush());
    // Width and height less one keep the right and bottom edges of the stroke on the page.
    g.strokeRect(0.0D, 0.0D, getWidth() - 1.0D, getHeight() - 1.0D);
    
    // if a title box, draw it on top of the graph and the other
    // two element of canvas -- the border and border lines to the left
    // and bottom of the title box
    if (wsp.showTitleBox) { super.paint(g); }
  }

  //
  // Attributes
  //
  
  private BWireSheetPane ws;
  private WsPrinting     wsp;
  private BPdfWsTitleBox titleBox;
  private double         pagew = 0.0D;
  private double         pageh = 0.0D;
  private double         pad   = 3.0D;
}
