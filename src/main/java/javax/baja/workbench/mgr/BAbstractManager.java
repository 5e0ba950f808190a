package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BAbstractManager is the base of the manager views: a table of the
 * components of the target (the model), the commands to create and
 * edit them (the controller), and optionally a learn table of
 * discovered objects, a tag dictionary and device templates.
 */
public abstract class BAbstractManager
  extends BWbComponentView
{
  public BAbstractManager()
  {
    model = makeModel();
    learn = makeLearn();
    template = makeTemplate();
    tagDictionary = makeTagDictionary();
    controller = makeController();
    state = makeState();
  }

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  protected abstract MgrModel makeModel();

  protected MgrController makeController() { return new MgrController(this); }

  /** The learn support, or null if the manager does not discover. */
  protected MgrLearn makeLearn() { return null; }

  /** The template support, or null. */
  protected MgrTemplate makeTemplate() { return null; }

  /** The tag dictionary support, or null. */
  protected MgrTagDictionary makeTagDictionary() { return null; }

  protected MgrState makeState() { return new MgrState(); }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public MgrModel getModel() { return model; }
  public MgrController getController() { return controller; }
  public MgrLearn getLearn() { return learn; }
  public MgrTemplate getMgrTemplate() { return template; }
  public MgrTagDictionary getMgrTagDictionary() { return tagDictionary; }
  public MgrState getMgrState() { return state; }

  public boolean isLearnable() { return learn != null; }
  public boolean isTaggable() { return tagDictionary != null; }
  public boolean isTemplatable() { return template != null; }

  /** What the manager is doing: 0 idle, 1 add, 2 edit, 3 match, 4 new. */
  public int getMgrEditState() { return editState; }
  public void setMgrEditState(int state) { editState = state; }

////////////////////////////////////////////////////////////////
// View
////////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    BComponent target = (BComponent)value;
    unregisterForAllComponentEvents();
    model.load(target);
    registerForComponentEvents(target, model.getSubscribeDepth());
    controller.init();
    updateContent();
  }

  /** Rebuild the content for the current modes. */
  public void updateContent()
  {
    BEdgePane db = new BEdgePane();
    db.setTop(new BLabel(model.getTableTitle()));
    db.setCenter(model.getTable());
    BEdgePane edge = new BEdgePane();
    if (learn != null && controller.learnMode.isSelected())
      edge.setCenter(new BSplitPane(learn.getTable(), db));
    else
      edge.setCenter(db);
    edge.setBottom(controller.makeActionBar());
    setContent(edge);
  }

  @Override
  public void handleComponentEvent(BComponentEvent event)
  {
    model.updateTable();
    controller.updateCommands();
    javax.baja.job.BJob job = learn == null ? null : learn.getJob();
    if (job != null && event.getSourceComponent() == job && event.getSlot() == javax.baja.job.BJob.jobState)
    {
      int s = job.getJobState().getOrdinal();
      if (s == javax.baja.job.BJobState.SUCCESS || s == javax.baja.job.BJobState.FAILED || s == javax.baja.job.BJobState.CANCELED)
        learn.jobComplete(job);
    }
  }

  @Override
  public BToolBar getViewToolBar() { return controller.makeToolBar(); }

  @Override
  public BMenu[] getViewMenus() { return controller.makeMenus(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractManager.class);

  final MgrModel model;
  final MgrLearn learn;
  final MgrTemplate template;
  final MgrTagDictionary tagDictionary;
  final MgrController controller;
  final MgrState state;
  int editState;
}
