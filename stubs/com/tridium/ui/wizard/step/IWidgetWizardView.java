// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): a
// wizard view whose steps show widgets, a header above the content of the step.
package com.tridium.ui.wizard.step;

import javax.baja.ui.BWidget;

public interface IWidgetWizardView extends IWizardView
{
  void setWizardContent(BWidget widget);
  BWidget getWizardContent();
  void setWizardHeader(BWidget widget);
  BWidget getWizardHeader();
}
