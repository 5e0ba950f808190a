// Stand-in for the UI toolkit's wizard model (javax.baja.ui.wizard.WizardModel): the steps of a
// wizard. The model shows a step with update(content, flags), where the flags tell which buttons
// the step enables (CAN_BACK, CAN_NEXT, CAN_FINISH); the wizard calls next(), back(), finish() or
// cancel() for the button pressed.
package javax.baja.ui.wizard;

import javax.baja.ui.BWidget;

public abstract class WizardModel
{
  public static final int CAN_BACK = 1;
  public static final int CAN_NEXT = 2;
  public static final int CAN_FINISH = 4;
  /** The same flags under the names of update(int). */
  public static final int STEP_BACK = CAN_BACK, STEP_NEXT = CAN_NEXT, STEP_FINISH = CAN_FINISH;

  public abstract String getTitle();

  /** Called when the wizard opens: the model shows its first step. */
  public void init() {}
  public void next() {}
  public void back() {}
  /** True when the wizard may close. */
  public boolean finish() { return true; }
  /** True when the wizard may close. */
  public boolean cancel() { return true; }

  public BWizard getWizard() { return wizard; }
  /** Shows this model's steps in the wizard (a model that runs inside another model's wizard). */
  public void setWizard(BWizard wizard) { this.wizard = wizard; }

  /** The size the wizard gives every step; null for each step's own. */
  public javax.baja.gx.Size getPreferredSizeOfSteps() { return null; }

  /** Shows the step's content with the buttons the flags enable. */
  public void update(BWidget content, int flags)
  {
    this.content = content;
    this.flags = flags;
    if (wizard != null) wizard.show(content, flags);
  }

  public BWidget getContent() { return content; }
  public int getFlags() { return flags; }

  BWizard wizard;
  private BWidget content;
  private int flags;

  /** Enables the buttons the flags name for the step shown. */
  public void update(int flags)
  {
    this.flags = flags;
    if (wizard != null) wizard.show(content, flags);
  }
}
