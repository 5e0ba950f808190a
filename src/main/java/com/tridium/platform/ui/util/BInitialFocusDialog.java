/*
 * Focus is requested from paint, so setInitialFocusWidget must be called before the dialog is
 * first painted. The request happens once; a widget set after that first focus request is never
 * given focus.
 */
package com.tridium.platform.ui.util;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * A modal command dialog that gives focus to a chosen widget the first
 * time it is painted.
 */
public class BInitialFocusDialog extends BCommandDialog
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInitialFocusDialog.class);

  public BInitialFocusDialog()
  {
  }

  public BInitialFocusDialog(BWidget view, String title, BWidget content,
                              DialogCommand[] commands, BImage icon)
  {
    super(view, title, true, content, commands, icon);
  }

////////////////////////////////////////////////////////////////
// API
///////////////////////////////////////////////////////////////

  public void setInitialFocusWidget(BWidget widget)
  {
    this.initialFocusWidget = widget;
  }

////////////////////////////////////////////////////////////////
// Override Methods
////////////////////////////////////////////////////////////////

  @Override
  public void paint(Graphics g)
  {
    // The flag makes this a one-time request, so later repaints do not pull focus back from
    // wherever the user has moved it.
    if (initialFocusWidget != null && hasSetInitialFocus == false)
    {
      initialFocusWidget.requestFocus();
      hasSetInitialFocus = true;
    }
    // Painting always goes ahead, whether or not focus was requested on this pass.
    super.paint(g);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  boolean hasSetInitialFocus = false;
  /**
   * While this stays null, paint makes no focus request and leaves the flag false.
   */
  BWidget initialFocusWidget = null;
}
