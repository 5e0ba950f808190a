// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): one
// step of a step model: its UI handler shows it (making its artifact), its commit applies it when
// the wizard finishes; the step that follows is set on it (none: the last step).
package com.tridium.ui.wizard.step;

import javax.baja.sys.Context;

public class WizardStep
{
  public interface IUiHandler
  {
    /** Shows the step in the view; the artifact keeps what the commit needs. */
    StepArtifact create(WizardStep step, StepModel model, IWizardView view, Context cx);
    /** The step is left: its UI is taken out of the view. */
    void detach(StepArtifact artifact, StepModel model, IWizardView view, Context cx);
    /** The artifact kept for the step when it is shown again after a restore. */
    StepArtifact updateStepArtifact(StepArtifact incoming, StepModel model, IWizardView view, Context cx);
    /** True when the step was shown again from its artifact, coming back from the next step. */
    boolean restoreFromNext(StepArtifact incoming, StepModel model, IWizardView view, Context cx);
    /** True when the step was shown again from its artifact, coming forward from the step before. */
    boolean restoreFromBack(StepArtifact incoming, StepModel model, IWizardView view, Context cx);
  }

  public interface ICommit
  {
    void commit(StepArtifact artifact, StepModel model, IWizardView view, ICommitLog log, Context cx)
      throws CannotCommitException;
  }

  public WizardStep(IUiHandler ui, ICommit commit) { this(ui, commit, null); }

  public WizardStep(IUiHandler ui, ICommit commit, WizardStep next)
  {
    this.ui = ui;
    this.commit = commit;
    this.next = next;
  }

  public IUiHandler getUiHandler() { return ui; }
  public ICommit getCommit() { return commit; }

  /** The step after this one in the model, or null when this is the last. */
  public WizardStep getNext(StepModel model) { return next; }
  public void setNext(WizardStep next) { this.next = next; }

  private final IUiHandler ui;
  private final ICommit commit;
  private WizardStep next;
}
