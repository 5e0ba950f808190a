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
  /** The component the manager is on. */
  public javax.baja.sys.BComponent getTarget()
  {
    javax.baja.sys.BObject v = getCurrentValue();
    return v instanceof javax.baja.sys.BComponent ? (javax.baja.sys.BComponent)v : null;
  }

  public BAbstractManager() {}

  /**
   * Makes the parts of the manager on first use (not in the constructor: a subclass's parts may
   * use fields of the subclass that are set only after this constructor ran).
   */
  private void parts()
  {
    if (model != null) return;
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

  public MgrModel getModel() { parts(); return model; }
  public MgrController getController() { parts(); return controller; }
  public MgrLearn getLearn() { parts(); return learn; }
  public MgrTemplate getMgrTemplate() { parts(); return template; }
  public MgrTagDictionary getMgrTagDictionary() { parts(); return tagDictionary; }
  public MgrState getMgrState() { parts(); return state; }

  public boolean isLearnable() { return getLearn() != null; }
  public boolean isTaggable() { return getMgrTagDictionary() != null; }
  public boolean isTemplatable() { return getMgrTemplate() != null; }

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
    parts();
    unregisterForAllComponentEvents();
    if (learn == null)
    {
      // a learn that depends on the value (its discovery host) can be made only now; the
      // controller is made again so that it offers the learn commands
      learn = makeLearn();
      if (learn != null) controller = makeController();
    }
    init();
    model.init();
    model.load(target);
    if (learn != null) learn.load(target);
    registerForComponentEvents(target, model.getSubscribeDepth());
    controller.init();
    updateContent();
  }

  /**
   * Called as the manager loads its value, before its model: a subclass finds what it manages
   * beside the value (and registers for its events) here.
   */
  protected void init() {}

  /** Rebuild the content for the current modes. */
  public void updateContent()
  {
    parts();
    BEdgePane db = new BEdgePane();
    db.setTop(new BLabel(model.getTableTitle()));
    db.setCenter(model.makePane());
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
    parts();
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
  public BToolBar getViewToolBar() { return getController().makeToolBar(); }

  @Override
  public BMenu[] getViewMenus() { return getController().makeMenus(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractManager.class);

  MgrModel model;
  MgrLearn learn;
  MgrTemplate template;
  MgrTagDictionary tagDictionary;
  MgrController controller;
  MgrState state;
  int editState;
}
