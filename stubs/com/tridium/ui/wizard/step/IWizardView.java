// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): the
// view a step model drives; it shows the buttons of a mode and reports errors.
package com.tridium.ui.wizard.step;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;

public interface IWizardView
{
  /** The widget that owns the view (dialogs open over it). */
  BWidget getOwner();
  String getTitle();
  /** Enables the buttons of the mode. */
  void update(BWizardButtonMode mode);
  Context getWizardContext();
  /** The component the wizard works on, or null. */
  BComponent getBase();
  void handleError(Throwable t);
}
