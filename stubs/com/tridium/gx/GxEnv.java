// Stand-in for the graphics library's environment (com.tridium.gx.GxEnv): the back end in use
// (desktop or small device), which makes peers for fonts, geoms and images. The renderer is not
// rebuilt: repaintAll has nothing to repaint.
package com.tridium.gx;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.IGeom;

public abstract class GxEnv
{
  public static GxEnv get() { return env; }
  public static void set(GxEnv e) { env = e; }

  public boolean isRotationSupported() { return false; }
  public abstract FontPeer makeFontPeer(BFont font);
  public abstract GeomPeer makeGeomPeer(IGeom geom);
  public abstract ImagePeer makeImagePeer(BImage image);
  public abstract BImage makeImage(byte[] imageData);
  public abstract BImage makeImage(double w, double h);
  public void repaintAll() {}

  private static GxEnv env;
}
