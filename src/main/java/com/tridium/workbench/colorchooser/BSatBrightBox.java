/*
 * A square picker for saturation (x) and brightness (y) at the ColorModel's current hue. When the
 * hue changes, colorChanged rebuilds a gradient brush in the hue. paint fills with that brush,
 * then overlays a cached image whose gray rows darken from top to bottom and whose alpha fades
 * from left to right. As a result, the left edge shows grays and the right edge shows the hue.
 * Mouse presses and drags write the pointer position back to the model as saturation and
 * brightness.
 */
package com.tridium.workbench.colorchooser;

import com.tridium.gx.awt.AwtEnv;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

public class BSatBrightBox
  extends BWidget
  implements ColorModel.Agent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSatBrightBox.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BSatBrightBox()
  {
    throw new IllegalStateException();
  }

  public BSatBrightBox(ColorModel model)
  {
    this.model = model;
    // Registering as an agent makes the model call colorChanged when its colour changes.
    model.addAgent(this);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    setPreferredSize(300, 300);
  }

  public void doLayout(BWidget[] kids)
  {
    double w = getWidth()-5;
    double h = getHeight()-5;
    // The overlay image is 5 pixels smaller than the widget and is rebuilt only when that size
    // changes. The old image is disposed first.
    if (image == null || image.getWidth() != w || image.getHeight() != h)
    {
      if (image != null) image.dispose();
      image = BImage.make(w, h);
      createImage();
    }
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    if (image == null) return;

    double w = getWidth()-1;
    double h = getHeight()-1;

    g.setBrush(brush);
    g.fillRect(2, 2, w-3, h-3);

    g.drawImage(image, 2, 2);

    // For a 300 pixel wide widget, w is 299, so saturation 0.5 puts the marker at 2+0.5*296=150.
    double x = 2 + model.getSat() * (w-3);
    double y = 2 + (1f-model.getBri()) * (h-3);

    g.setBrush(BColor.white);
    // Nested white and black squares keep the marker visible on light and dark colours.
    g.strokeRect(x-5, y-5, 9, 9);
    g.setBrush(BColor.black);
    g.strokeRect(x-6, y-6, 11, 11);

    g.setBrush(BColor.black);
    g.strokeRect(1, 1, w-2, h-2);

    g.setBrush(Theme.widget().getControlHighlight());
    g.strokeLine(w, 0, w, h);
    g.strokeLine(0, h, w, h);
    g.setBrush(Theme.widget().getControlShadow());
    g.strokeLine(0, 0, w, 0);
    g.strokeLine(0, 0, 0, h);

  }

  private void createImage()
  {
    if (image == null) return;
    // On the micro edition the pixels are not written, so the overlay keeps whatever BImage.make
    // produced.
    if (UiEnv.get().isMicroEdition()) return;

    double width  = image.getWidth();
    double height = image.getHeight();
    BufferedImage bufimg = (BufferedImage)AwtEnv.peer(image).image();
    java.awt.Graphics g = bufimg.getGraphics();
    WritableRaster data = bufimg.getRaster();
    for (int y = 0; y <height; ++y)
    {
      // Gray falls from 255 on the top row toward 0 near the bottom.
      int v = 255 - (int)(255 * y/height);
      for (int x = 0; x <width; ++x)
      {
        sample[0] = sample[1] = sample[2] = v;
        // Alpha falls from 255 at the left edge toward 0 at the right, letting the hue gradient
        // show through.
        sample[3] = 255 - (int)(255 * x / width);
        data.setPixel(x, y, sample);
      }
    }
    g.dispose();
  }

////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent event) { doEvent(event); }
  public void mouseDragged(BMouseEvent event) { doEvent(event); }
  public void doEvent(BMouseEvent event)
  {
    // The position is scaled by size minus one. A press past the edges gives values outside 0 to
    // 1, which are clamped below.
    float sat = (float)(event.getX() / (getWidth()-1));
    float bri = 1f - (float)(event.getY() / (getHeight()-1));
    if (sat < 0) sat = 0;
    if (bri < 0) bri = 0;
    if (sat > 1) sat = 1;
    if (bri > 1) bri = 1;
    // The hue is kept; only saturation and brightness come from the mouse.
    model.set(model.getHue(), sat, bri);
    repaint();
  }

////////////////////////////////////////////////////////////////
// Agent
////////////////////////////////////////////////////////////////

  public void colorChanged()
  {
    float newHue = model.getHue();
    // lastHue starts at -1, so the first call with any other hue builds the gradient. After that,
    // changes to saturation or brightness alone skip the rebuild.
    if (lastHue != newHue)
    {
      // The pure hue at full saturation and brightness becomes the gradient's first stop, which
      // runs to black.
      Color c = Color.getHSBColor(newHue, 1f, 1f);
      BColor color = BColor.make(c.getRed(), c.getGreen(), c.getBlue());
      brush = BBrush.makeLinearGradient(
        new BBrush.Stop[]{ BBrush.stop(0, color), BBrush.stop(100, BColor.black), },
        1, -90);
      repaint();
    }
    lastHue = newHue;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private float lastHue = -1f;
  private ColorModel model;
  private BImage image;
  private BBrush brush = BColor.red.toBrush();
  /**
   * Holds the four samples of one pixel and is reused for every pixel in createImage.
   */
  private int[] sample = new int[4];

}
