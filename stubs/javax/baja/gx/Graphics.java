// Stand-in for the graphics library's drawing surface (javax.baja.gx.Graphics), an interface that
// back ends implement (desktop, pdf, hx). Every call defaults to drawing nothing; Plain is the
// surface of the stand-in renderer (keeps brush and font, paints nothing).
package javax.baja.gx;

public interface Graphics
{
  /** Applies a transform to what is painted next; the stand-in paints nothing. */
  default void transform(BTransform t) {}

  default void setBrush(BBrush b) {}
  default void setBrush(BColor c) { setBrush(BBrush.makeSolid(c)); }
  default BBrush getBrush() { return BBrush.NULL; }
  default void setFont(BFont f) {}
  default BFont getFont() { return BFont.DEFAULT; }
  default void setPen(Object pen) {}
  default void setPen(BPen pen) {}
  default void fillRect(double x, double y, double w, double h) {}
  default void strokeRect(double x, double y, double w, double h) {}
  default void strokeLine(double x1, double y1, double x2, double y2) {}
  default void fill(Object geom) {}
  default void stroke(Object geom) {}
  default void fill(IGeom geom) {}
  default void stroke(IGeom geom) {}
  default void drawString(String s, double x, double y) {}
  default void drawImage(BImage img, double x, double y) {}
  default void drawImage(BImage img, double x, double y, double w, double h) {}
  default void translate(double x, double y) {}
  default void clip(double x, double y, double w, double h) {}
  default void push() {}
  default IGeom getClip() { return new RectGeom(0, 0, Double.MAX_VALUE, Double.MAX_VALUE); }
  default void pop() {}
  default void dispose() {}

  class Plain implements Graphics
  {
    public void setBrush(BBrush b) { brush = b; }
    public BBrush getBrush() { return brush; }
    public void setFont(BFont f) { font = f; }
    public BFont getFont() { return font; }

    private BBrush brush = BBrush.NULL;
    private BFont font = BFont.DEFAULT;
  }
}
