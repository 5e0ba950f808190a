package com.tridium.pdf.gx.awt.se;

import javax.baja.gx.IPathGeom;

import com.tridium.pdf.gx.PathSupport;

/**
 * Path support of the AWT-backed PDF graphics: writes a path's segments as PDF path operators
 * to the page content stream, as PathSupport does.
 */
public class PathSupportSE
  extends PathSupport
{
  public static void doPath(PdfGraphicsSE g, IPathGeom p)
  {
    PathSupport.doPath(g, p);
  }
}
