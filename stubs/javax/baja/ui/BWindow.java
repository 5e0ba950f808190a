// Stand-in for the UI toolkit's top level window (javax.baja.ui.BWindow): no native window opens.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWindow extends BWidgetShell
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindow.class);

  public BWindow() {}
  public BWindow(BWidget content) { setContent(content); }
  public BWindow(BWindow owner, BWidget content) { setContent(content); }

  public void open() { opened = true; windowOpened(new javax.baja.ui.event.BWindowEvent(javax.baja.ui.event.BWindowEvent.WINDOW_OPENED, this)); }
  @Override public void close() { opened = false; windowClosed(new javax.baja.ui.event.BWindowEvent(javax.baja.ui.event.BWindowEvent.WINDOW_CLOSED, this)); }

  /** Window event hooks (the stand-in sends opened and closed as open() and close() run). */
  public void windowOpened(javax.baja.ui.event.BWindowEvent e) {}
  public void windowClosing(javax.baja.ui.event.BWindowEvent e) {}
  public void windowClosed(javax.baja.ui.event.BWindowEvent e) {}
  public void windowActivated(javax.baja.ui.event.BWindowEvent e) {}
  public void windowDeactivated(javax.baja.ui.event.BWindowEvent e) {}
  public void windowIconified(javax.baja.ui.event.BWindowEvent e) {}
  public void windowDeiconified(javax.baja.ui.event.BWindowEvent e) {}

  public void setResizable(boolean b) { resizable = b; }
  public boolean isResizable() { return resizable; }
  /** Sized to the content's preferred size. */
  public void setScreenSizeToPreferredSize() { computePreferredSize(); setSize(getPreferredWidth(), getPreferredHeight()); }
  /** Placed in the middle of its owner (no screen here: the bounds stay). */
  public void setBoundsCenteredOnOwner() {}
  public javax.baja.gx.RectGeom getScreenBounds() { return getBounds(); }
  public void setIconImage(javax.baja.gx.BImage image) { iconImage = image; }
  public javax.baja.gx.BImage getIconImage() { return iconImage; }
  private boolean resizable = true;
  private javax.baja.gx.BImage iconImage;
  public boolean isOpen() { return opened; }
  public void pack() {}
  public void setScreenBounds(double x, double y, double w, double h) { setBounds(x, y, w, h); }

  private boolean opened;
}
