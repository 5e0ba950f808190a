package com.tridium.gx.awt.se;

import com.tridium.gx.FontPeer;
import com.tridium.gx.GeomPeer;
import com.tridium.gx.ImagePeer;
import com.tridium.gx.awt.AwtEnv;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.IGeom;

/**
 * AwtSeEnv is the Java SE graphics environment: drawing goes to AwtSeGraphics, and brushes, pens,
 * transforms and geoms get their Java 2D peers here.
 */
public class AwtSeEnv
  extends AwtEnv
{
  public Graphics makeGraphics(Graphics2D g) { return new AwtSeGraphics(g); }

  public boolean isRotationSupported() { return true; }
  public FontPeer makeFontPeer(BFont font) { return peer(font); }
  public GeomPeer makeGeomPeer(IGeom geom) { return peer(geom); }
  public ImagePeer makeImagePeer(BImage image) { return peer(image); }

  /**
   * The Java 2D paint of a brush. Paints the brush does not know
   * paint transparent.
   */
  public static Paint peer(BBrush b)
  {
    BBrush.Paint p = b.getPaint();
    if (p instanceof BBrush.Solid) return peer(((BBrush.Solid)p).getColor());
    if (p instanceof BBrush.Inverse) return java.awt.Color.black;
    if (p instanceof BBrush.LinearGradient) return new AwtLinearGradient((BBrush.LinearGradient)p);
    if (p instanceof BBrush.RadialGradient) return new AwtRadialGradient((BBrush.RadialGradient)p);
    if (p instanceof BBrush.Image) return AwtImagePaint.make((BBrush.Image)p);
    return TRANSPARENT;
  }

  public static Stroke peer(BPen p)
  {
    return new BasicStroke((float)p.getWidth());
  }

  public static AffineTransform peer(BTransform t)
  {
    AffineTransform a = new AffineTransform();
    for (BTransform.Op op : t.getOps())
    {
      if (op instanceof BTransform.Scale) a.scale(op.getX(), op.getY());
      else a.translate(op.getX(), op.getY());
    }
    return a;
  }

  /** A path or polygon peer holds its outline as made from the geom. */
  public static AwtGeomPeer peer(IGeom geom)
  {
    return (AwtGeomPeer)AwtGeomPeer.make(geom);
  }
}
