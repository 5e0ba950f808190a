// Stand-in for the workbench's wizard view (com.tridium.workbench.wizard.BWizardView, host code): a
// view that shows a wizard in the shell: a header, the step's content and the Back, Next, Finish
// and Cancel buttons, all driven by the view's model. Loading the view starts the model.
package com.tridium.workbench.wizard;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.workbench.view.BWbView;

import com.tridium.ui.wizard.step.BWizardButtonMode;

public class BWizardView extends BWbView
{
  /** What the wizard view shows and does: the view calls it for each button. */
  public abstract static class WizardViewModel
  {
    public BWizardView getView() { return view; }
    public abstract String getTitle();
    public void init() {}
    public BObject saveValue(BObject value, Context cx) { return value; }
    public void deactivated() {}
    public void back() {}
    public void next() {}
    public void finish() {}
    public void cancel() {}
    /** Enables the view's buttons as the mode says. */
    public void update(BWizardButtonMode mode) { if (view != null) view.update(mode); }

    BWizardView view;
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardView.class);

  public BWizardView() {}

  public BWizardView(WizardViewModel model)
  {
    this.model = model;
    model.view = this;
    BFlowPane buttons = new BFlowPane();
    buttons.add("back", new BButton(back));
    buttons.add("next", new BButton(next));
    buttons.add("finish", new BButton(finish));
    buttons.add("cancel", new BButton(cancel));
    setContent(new BEdgePane(new BNullWidget(), buttons, new BNullWidget(), new BNullWidget(), new BNullWidget()));
  }

  public WizardViewModel getModel() { return model; }

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    if (model != null) model.init();
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    return model == null ? value : model.saveValue(value, cx);
  }

  public void deactivated() { if (model != null) model.deactivated(); }

  public void setWizardContent(BWidget w) { pane().setCenter(w == null ? new BNullWidget() : w); }
  public BWidget getWizardContent() { return pane().getCenter(); }
  public void setWizardHeader(BWidget w) { pane().setTop(w == null ? new BNullWidget() : w); }
  public BWidget getWizardHeader() { return pane().getTop(); }

  /** Enables the buttons of the mode. */
  public void update(BWizardButtonMode mode)
  {
    back.setEnabled(mode.canBack());
    next.setEnabled(mode.canNext());
    finish.setEnabled(mode.canFinish());
    cancel.setEnabled(mode.canCancel());
  }

  /** The wizard is done: its Cancel button closes it. */
  public void convertCancelToClose() { cancel.setLabel("Close"); }

  public void handleError(Throwable t) { BDialog.error(this, t); }

  private BEdgePane pane() { return (BEdgePane)getContent(); }

  private final class Step extends Command
  {
    Step(String label, int button) { super(BWizardView.this, label); this.button = button; }
    public CommandArtifact doInvoke()
    {
      switch (button)
      {
        case 0: model.back(); break;
        case 1: model.next(); break;
        case 2: model.finish(); break;
        default: model.cancel();
      }
      return null;
    }
    private final int button;
  }

  private WizardViewModel model;
  private final Command back = new Step("Back", 0);
  private final Command next = new Step("Next", 1);
  private final Command finish = new Step("Finish", 2);
  private final Command cancel = new Step("Cancel", 3);
}
