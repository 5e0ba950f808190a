package com.tridium.platDaemon.ui.distinstall;

import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * A step of the distribution install wizard. The steps form a chain (each knows its prior and
 * next step); a skipped step is passed by. The step shows its content under a header naming it,
 * enter() loads it from the wizard's model and exit() stores it back.
 */
public abstract class DistInstallWizardStep
{
  protected DistInstallWizardStep(DistInstallWizardModel wizardModel)
  {
    this.wizardModel = wizardModel;
    widget = new BEdgePane(null, null, null, null,
      new BBorderPane(contentPane = new BEdgePane(null, null, null, null, new BLabel()), 5.0, 10.0, 4.0, 10.0));
  }

  /** The name of the step: its header's lexicon keys are DistInstaller.<name>.title and .desc. */
  public abstract String getStepName();

  /** The step is shown: load it from the model. */
  public void enter() {}

  /** The step is left; false keeps the wizard on it. */
  public boolean exit() { return true; }

  /** True when the wizard passes the step by. */
  public boolean isSkipped() { return false; }

  /**
   * The buttons the step enables (the WizardModel CAN_BACK, CAN_NEXT and CAN_FINISH flags): back
   * when a step was shown before it, next when a step that is not skipped follows, else finish.
   */
  public int getMode()
  {
    int mode = priorStep != null ? WizardModel.CAN_BACK : 0;
    return mode | (DistInstallWizardModel.shown(nextStep) != null ? WizardModel.CAN_NEXT : WizardModel.CAN_FINISH);
  }

  /** The step's widget: its header over its content. */
  public BWidget getWidget()
  {
    if (widget.getTop() == null)
      widget.setTop(new BWizardHeader(null,
        getLexicon().getText("DistInstaller." + getStepName() + ".title"),
        getLexicon().getText("DistInstaller." + getStepName() + ".desc")));
    return widget;
  }

  public BWidget getContent() { return contentPane.getCenter(); }
  protected void setContent(BWidget content) { contentPane.setCenter(content); }

  public DistInstallWizardModel getWizardModel() { return wizardModel; }

  public Lexicon getLexicon() { return LEX; }
  public LexiconText getLexiconText(String key) { return LexiconText.make("platDaemon", key); }

  public DistInstallWizardStep getNextStep() { return nextStep; }
  public void setNextStep(DistInstallWizardStep step) { nextStep = step; }
  public DistInstallWizardStep getPriorStep() { return priorStep; }
  public void setPriorStep(DistInstallWizardStep step) { priorStep = step; }

  private static final Lexicon LEX = Lexicon.make("platDaemon");

  private final DistInstallWizardModel wizardModel;
  private final BEdgePane widget;
  private final BEdgePane contentPane;
  private DistInstallWizardStep priorStep;
  private DistInstallWizardStep nextStep;
}
