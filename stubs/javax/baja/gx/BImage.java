// Stand-in for the graphics library's image (javax.baja.gx.BImage): an image named by ord or
// icon; no pixels are loaded (a blank placeholder of a fixed size) but in the desktop environment's
// peer (com.tridium.gx.awt.AwtEnv), which also makes its greyed disabled image.
package javax.baja.gx;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BImage extends BSimple
{
  public static final BImage NULL = new BImage("");
  public static final BImage DEFAULT = NULL;

  /** Frees the image's buffers; the stand-in holds none. */
  public void dispose() {}
  /** The image drawn through the transform; the stand-in keeps no pixels, so it is this image. */
  public BImage transform(BTransform t) { return this; }
  public static BImage make(String ord) { return ord == null || ord.isEmpty() ? NULL : new BImage(ord); }
  public static BImage make(BOrd ord) { return ord == null ? NULL : make(ord.toString()); }
  /** The image of the ords (the stand-in image keeps the first; it paints no layers). */
  public static BImage make(javax.baja.naming.BOrdList ords) { return ords == null || ords.isNull() ? NULL : make(ords.get(0)); }
  public static BImage make(BIcon icon) { return icon == null ? NULL : make(icon.toString()); }
  public static BImage make(double w, double h) { return new BImage("blank:" + w + "x" + h); }
  /** The image of the encoded bytes (PNG, GIF, JPEG), kept as a data URI. */
  public static BImage make(byte[] encoded) { return new BImage("data:;base64," + java.util.Base64.getEncoder().encodeToString(encoded)); }

  private BImage(String ord) { this.ord = ord; }

  public boolean isNull() { return ord.isEmpty(); }
  public boolean isLoaded() { return true; }
  public double getWidth() { return isNull() ? 0 : 16; }
  public double getHeight() { return isNull() ? 0 : 16; }
  /** ARGB pixels, row by row; the stand-in image has no decoded content, so all are blank. */
  public int[] getPixels() { return new int[(int)getWidth() * (int)getHeight()]; }
  /** The image greyed as a disabled widget draws it (the desktop environment's DisabledImageFactory). */
  public BImage getDisabledImage() { return isNull() ? this : com.tridium.gx.awt.AwtEnv.makeDisabledImage(this); }
  public BImage getHighlightedImage() { return this; }
  public BOrd getOrd() { return BOrd.make(ord); }
  /** The ord relative image ords resolve against (the view being edited). */
  public void setBaseOrd(BOrd base) { this.baseOrd = base; }
  public BOrd getBaseOrd() { return baseOrd; }
  private BOrd baseOrd = BOrd.NULL;
  /** The ords the image is made of (none for a null image). */
  public javax.baja.naming.BOrdList getOrdList() { return isNull() ? javax.baja.naming.BOrdList.NULL : javax.baja.naming.BOrdList.make(getOrd()); }
  /** The ords of the image, made absolute (the stand-in's ords are kept as given). */
  public javax.baja.naming.BOrdList getAbsoluteOrdList() { return getOrdList(); }
  public Graphics getGraphics() { return new Graphics.Plain(); }
  public void sync() {}
  /** Load the image far enough to know its size (the stand-in knows it already). */
  public void syncDimensions() {}

  @Override public String encodeToString() { return ord; }
  @Override public BObject decodeFromString(String s) { return make(s); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImage.class);

  private final String ord;
}
