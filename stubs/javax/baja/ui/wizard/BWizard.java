// Stand-in for the UI toolkit's wizard dialog (javax.baja.ui.wizard.BWizard). Nothing is shown: open()
// starts the model on its first step, prints the wizard's title, then presses the buttons the
// responder chooses (by default Cancel, so nothing is done unasked) until the wizard closes; the
// last wizard opened is kept for whoever looks at it.
package javax.baja.ui.wizard;

import java.util.function.ToIntFunction;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BWizard extends BDialog
{
  public static final int BACK = 16;
  public static final int NEXT = 32;
  public static final int FINISH = 64;

  /** Chooses the button pressed on the wizard's current step: BACK, NEXT, FINISH or CANCEL. */
  public static ToIntFunction<BWizard> wizardResponder = w -> CANCEL;
  /** The last wizard opened. */
  public static BWizard lastOpened;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizard.class);

  public BWizard() {}

  public BWizard(BWidget owner, WizardModel model)
  {
    super(owner, model.getTitle(), true, null);
    this.model = model;
    model.wizard = this;
    stepFlags = model.getFlags();
  }

  public WizardModel getModel() { return model; }

  /** Opens the wizard on the model; the result is FINISH or CANCEL. */
  public static int open(BWidget owner, WizardModel model)
  {
    BWizard w = new BWizard(owner, model);
    w.open();
    return w.result;
  }

  @Override public void open()
  {
    lastOpened = this;
    model.init();
    System.out.println("[wizard] " + model.getTitle());
    for (int i = 0; i < 100; i++)
    {
      int button = wizardResponder.applyAsInt(this);
      int flags = stepFlags;
      if (button == BACK && (flags & WizardModel.CAN_BACK) != 0) model.back();
      else if (button == NEXT && (flags & WizardModel.CAN_NEXT) != 0) model.next();
      else if (button == FINISH && (flags & WizardModel.CAN_FINISH) != 0) { if (model.finish()) { result = FINISH; break; } }
      else { model.cancel(); result = CANCEL; break; }
    }
    close();
  }

  void show(BWidget content, int flags) { setContent(content); stepFlags = flags; }

  /** The buttons the step shown enables (WizardModel's CAN_ flags), whichever model showed it. */
  public int getStepFlags() { return stepFlags; }

  /** Enables or disables the Next button of the step shown. */
  public void setNextEnabled(boolean enabled)
  {
    stepFlags = enabled ? stepFlags | WizardModel.CAN_NEXT : stepFlags & ~WizardModel.CAN_NEXT;
  }

  /** Makes Next the button that Enter presses (the stand-in's answers come from wizardResponder). */
  public void setNextAsDefault() {}

  /** The wizard's Cancel button. */
  public javax.baja.ui.BButton getCancelButton() { return cancelButton; }
  private final javax.baja.ui.BButton cancelButton = new javax.baja.ui.BButton("Cancel");

  private WizardModel model;
  private int result = CANCEL;
  private int stepFlags;
}
