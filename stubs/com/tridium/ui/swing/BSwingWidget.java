// Stand-in for the UI toolkit's Swing host widget (com.tridium.ui.swing.BSwingWidget): a widget that
// shows a Swing component. The stand-in makes the component when the widget starts (createContent,
// then doInitialize) and calls removeFromShell when it stops; it paints nothing.
package com.tridium.ui.swing;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.swing.JComponent;

public abstract class BSwingWidget
  extends BWidget
{
  /** The Swing component the widget shows. */
  public abstract JComponent createContent();

  /** The component, once made. */
  public JComponent getContent() { return content; }

  /** The component is in place: the widget may use it. */
  protected void doInitialize() {}

  /** The widget leaves its shell. */
  protected void removeFromShell() {}

  /** A tick of the shell's animation timer. */
  public void animate() {}

  @Override
  public void started()
    throws Exception
  {
    super.started();
    content = createContent();
    doInitialize();
  }

  @Override
  public void stopped()
    throws Exception
  {
    removeFromShell();
    super.stopped();
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSwingWidget.class);

  private JComponent content;
}
