package com.tridium.platDaemon.ui.commissioningwizard;

import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * A step of the commissioning wizard: the widget it shows, the mode of the wizard's buttons while
 * it is shown (the WizardModel CAN_BACK, CAN_NEXT, CAN_FINISH flags), and enter/exit, which load
 * the step from the wizard's model and store it back. A skipped step is not shown.
 */
public abstract class CommissioningWizardStep
{
  protected CommissioningWizardStep(CommissioningWizardModel wizardModel)
  {
    this.wizardModel = wizardModel;
  }

  /** The name of the step (its help anchor). */
  public abstract String getStepName();

  /** The section of the wizard's help the step belongs to. */
  public abstract String getSectionName();

  /** The step is shown: load it from the model. */
  public void enter() {}

  /**
   * The step is left in the direction (the button's flag, CAN_BACK or CAN_NEXT); false keeps the
   * wizard on the step.
   */
  public boolean exit(int direction) { return true; }

  /** The buttons the step enables. */
  public abstract int getMode();

  /** True when the wizard passes the step by. */
  public boolean isSkipped() { return false; }

  public BWidget getContent() { return content; }
  protected void setContent(BWidget content) { this.content = content; }

  protected static LexiconText getLexiconText(String key) { return LexiconText.make("platDaemon", key); }

  protected static final Lexicon LEX = Lexicon.make("platDaemon");

  protected final CommissioningWizardModel wizardModel;
  private BWidget content;
}
