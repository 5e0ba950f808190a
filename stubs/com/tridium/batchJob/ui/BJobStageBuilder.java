// Stand-in for the batch job module's stage builder (com.tridium.batchJob.ui): the list of the
// steps of one stage of a job being built, with a button for each step factory valid for the
// stage's type and the job's target (each makes a step, usually through its dialog) and a remove
// button; it saves its steps into a stage.
package com.tridium.batchJob.ui;

import javax.baja.batchJob.BJobStage;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;

public class BJobStageBuilder extends BList
{
  public static final Topic listUpdated = newTopic(0, null);
  public static final Topic transferWidgetFocusGained = newTopic(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStageBuilder.class);

  public BJobStageBuilder() { this("", BJobStage.TYPE); }

  public BJobStageBuilder(String header, Type stageType)
  {
    this.stageType = stageType;
    container = new BEdgePane(new BLabel(header), buttons, null, null, this);
  }

  /** The builder with its header and buttons. */
  public BWidget getContainer() { return container; }

  /** Shows the stage's steps (none for a null stage) and the factories valid for the target. */
  public void load(BJobStage stage, BObject target)
  {
    this.target = target;
    removeAllItems();
    if (stage != null) for (BJobStep s : stage.getStepArray()) addItem(s.newCopy());
    buttons.removeAll();
    for (TypeInfo t : Sys.getRegistry().getConcreteTypes(BJobStepFactory.TYPE.getTypeInfo()))
    {
      try
      {
        BJobStepFactory f = (BJobStepFactory)t.getInstance();
        if (f.isValidFor(null, target, stageType, null)) buttons.add(null, new BButton(new AddStep(f)));
      }
      catch (Exception e) { /* a factory that cannot say is left out */ }
    }
    buttons.add(null, new BButton(new RemoveSteps()));
    listUpdated();
  }

  public void addJobStep(BJobStep step) { addItem(step); listUpdated(); }

  /** Puts copies of the listed steps into the stage, in place of its steps. */
  public void saveToStage(BJobStage stage)
  {
    for (BJobStep s : stage.getStepArray()) stage.getSteps().remove(s.getPropertyInParent());
    for (int i = 0; i < getItemCount(); i++) stage.addStep((BJobStep)((BJobStep)getItem(i)).newCopy());
  }

  private void listUpdated()
  {
    fire(listModified, null);
    fire(listUpdated, new BWidgetEvent(0, this));
  }

  private class AddStep extends Command
  {
    AddStep(BJobStepFactory f) { super(BJobStageBuilder.this, f.getDescription(null)); this.f = f; }
    public CommandArtifact doInvoke() throws Exception
    {
      BJobStep step = f.makeStep(BJobStageBuilder.this, null, target, null);
      if (step != null) addJobStep(step);
      return null;
    }
    private final BJobStepFactory f;
  }

  private class RemoveSteps extends Command
  {
    RemoveSteps() { super(BJobStageBuilder.this, "RemoveSteps"); }
    public CommandArtifact doInvoke() { removeSelectedItems(); listUpdated(); return null; }
  }

  private final Type stageType;
  private BObject target;
  private final BFlowPane buttons = new BFlowPane();
  private final BEdgePane container;
}
