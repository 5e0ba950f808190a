// Stand-in for the framework's option dialog (com.tridium.ui.BOptionDialog): a dialog made of a content
// widget, a set of buttons and an icon; open() answers as BDialog does (headless, no window), and the
// button answered is pressed: doButtonPressed gets it (by default the dialog closes with its answer).
package com.tridium.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BOptionDialog extends BDialog
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptionDialog.class);

  public BOptionDialog() {}

  public BOptionDialog(BWidget owner, String title, BWidget content, int buttons, BImage icon, Object extra)
  {
    super(owner, title, true, content);
    setButtons(buttons);
  }

  /** The button the dialog was closed with. */
  public int getResult() { return getCloseResult(); }

  public BButton getOkButton() { return okButton; }
  public BButton getCancelButton() { return cancelButton; }
  public BButton getYesButton() { return yesButton; }
  public BButton getNoButton() { return noButton; }
  public BButton getDetailsButton() { return detailsButton; }

  /** Shows or hides the dialog's details. */
  public void toggleDetails() { detailsShown = !detailsShown; }
  public boolean isDetailsShown() { return detailsShown; }

  /** A press of one of the dialog's buttons: the dialog closes with that button's answer. */
  public void doButtonPressed(javax.baja.ui.event.BWidgetEvent event)
  {
    BWidget b = event.getWidget();
    if (b == okButton) close(OK);
    else if (b == cancelButton) close(CANCEL);
    else if (b == yesButton) close(YES);
    else if (b == noButton) close(NO);
    else if (b == detailsButton) toggleDetails();
  }

  @Override protected void answered(int button)
  {
    BButton b = button == OK ? okButton : button == CANCEL ? cancelButton : button == YES ? yesButton : button == NO ? noButton : null;
    if (b != null) doButtonPressed(new javax.baja.ui.event.BWidgetEvent(javax.baja.ui.event.BWidgetEvent.ACTION_PERFORMED, b));
  }
  public void setBoundsCenteredOnOwner() {}

  public static String promptFileName(BWidget owner, String title, String def) { return prompt(owner, title, def, 30); }

  private final BButton okButton = new BButton("OK");
  private final BButton cancelButton = new BButton("Cancel");
  private final BButton yesButton = new BButton("Yes");
  private final BButton noButton = new BButton("No");
  private final BButton detailsButton = new BButton("Details");
  private boolean detailsShown;
}
