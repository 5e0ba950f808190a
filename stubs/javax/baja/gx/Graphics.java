// Stand-in for the graphics library's drawing surface (javax.baja.gx.Graphics): the renderer is
// not rebuilt, so every drawing call is accepted and draws nothing.
package javax.baja.gx;

public class Graphics
{
  public void setBrush(BBrush b) { brush = b; }
  public void setBrush(BColor c) { brush = BBrush.makeSolid(c); }
  public BBrush getBrush() { return brush; }
  public void setFont(BFont f) { font = f; }
  public BFont getFont() { return font; }
  public void setPen(Object pen) {}
  public void fillRect(double x, double y, double w, double h) {}
  public void strokeRect(double x, double y, double w, double h) {}
  public void strokeLine(double x1, double y1, double x2, double y2) {}
  public void fill(Object geom) {}
  public void stroke(Object geom) {}
  public void drawString(String s, double x, double y) {}
  public void drawImage(BImage img, double x, double y) {}
  public void drawImage(BImage img, double x, double y, double w, double h) {}
  public void translate(double x, double y) {}
  public void clip(double x, double y, double w, double h) {}
  public void push() {}
  public void pop() {}
  public void dispose() {}

  private BBrush brush = BBrush.NULL;
  private BFont font = BFont.DEFAULT;
}
