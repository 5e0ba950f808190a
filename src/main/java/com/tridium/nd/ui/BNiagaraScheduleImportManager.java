/*
 * A Workbench manager for importing schedules from a remote Niagara station into a schedule device
 * extension. Discover submits a learn job for the extension's station, and when the job finishes
 * its learn-result children become the learn table's roots. Those roots are matched to existing
 * schedules by supervisor id and given types through the type registry. Adding a result creates a
 * schedule of that type and stamps its import extension with the supervisor id. State keeps the
 * learned roots across navigation, so the table is refilled without discovering again.
 */
package com.tridium.nd.ui;

import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.schedule.BNiagaraScheduleDeviceExt;
import com.tridium.nd.schedule.BNiagaraScheduleLearnJob;
import com.tridium.nd.schedule.BNiagaraScheduleLearnResult;

import javax.baja.driver.schedule.BScheduleDeviceExt;
import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.driver.ui.schedule.BScheduleImportManager;
import javax.baja.driver.ui.schedule.ScheduleImportController;
import javax.baja.driver.ui.schedule.ScheduleImportModel;
import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class BNiagaraScheduleImportManager
  extends BScheduleImportManager
{


////////////////////////////////////////////////////////////////
//Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleImportManager.class);


  public BNiagaraScheduleDeviceExt getDeviceExt()
  {
    // This casts the current value, so the manager must be showing a BNiagaraScheduleDeviceExt;
    // any other value throws ClassCastException.
    return (BNiagaraScheduleDeviceExt)getCurrentValue();
  }

////////////////////////////////////////////////////////////////
// MgrModel Override
////////////////////////////////////////////////////////////////

  protected MgrController makeController() { return new Controller(); }
  protected MgrLearn makeLearn() { return new Learn(); }
  protected MgrState makeState() { return new State(); }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private BNiagaraScheduleLearnResult lr(Object o) { return (BNiagaraScheduleLearnResult)o; }
  private ScheduleImportModel model() { return  (ScheduleImportModel)getModel(); }

  private class Controller extends ScheduleImportController
  {
    public Controller()
    {
      super(BNiagaraScheduleImportManager.this);
      cancel.setFlags(0);  // disable cancel
    }

    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      // The inherited discovery runs first. Then a learn job for the station that owns this
      // extension is attached to the learn pane and submitted, and jobComplete runs when it ends.
      super.doDiscover(cx);
      // The extension's device must be a BNiagaraStation, or this cast fails.
      BNiagaraScheduleLearnJob discoveryJob = new BNiagaraScheduleLearnJob((BNiagaraStation)getDeviceExt().getDevice());
      getLearn().setJob(discoveryJob);
      discoveryJob.submit(cx);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Learn
////////////////////////////////////////////////////////////////

  private class Learn
    extends MgrLearn
  {
    public Learn()
    {
      super(BNiagaraScheduleImportManager.this);
    }

    public BImage getIcon(Object d) { return iconImg; }

    public boolean isExisting(Object dis, BComponent db)
    {
      // A schedule counts as existing only if it has an import extension whose supervisor id
      // equals the learned one, so schedules without an extension never match.
      BScheduleImportExt ext= BScheduleDeviceExt.getExt((BAbstractSchedule)db);
      if (ext == null) return false;
      return ext.getSupervisorId().equals(lr(dis).getSupervisorId());
    }

    public boolean isMatchable(Object dis, BComponent db)
    {
      // Type equality is exact, so a schedule whose type is a subtype of the learned type is not
      // matchable.
      return db.getType().equals(Sys.getRegistry().getType(lr(dis).getTypeStr()));
    }

    public void jobComplete(BJob job)
    {
      // The job is leased before its children are read, so they are in place when they are
      // collected as the new roots.
      job.lease(Integer.MAX_VALUE);
      updateRoots(job.getChildren(BNiagaraScheduleLearnResult.class));
    }

    // Columns
    protected MgrColumn[] makeColumns()
    {
      // The three columns are name, supervisor id and type, and the id header comes from this
      // module's lexicon.
      return new MgrColumn[] { new MgrColumn.Name(), new IdCol(lex.getText("scheduling.supervisorId")),new TypeCol() };
    }

    public void toRow(Object d, MgrEditRow row)
      throws Exception
    {
      BAbstractSchedule sch = (BAbstractSchedule)row.getTarget();
      // This expects the new schedule to have a child named ext that is a BScheduleImportExt.
      // Storing the learned supervisor id there is what lets isExisting recognise the schedule
      // later.
      BScheduleImportExt ext = (BScheduleImportExt)sch.get("ext");
      ext.setSupervisorId(lr(d).getSupervisorId());
      // The name and id cells are seeded from the learned result, so a new row starts with the
      // remote schedule's name and id.
      row.setCell(model().nameCol, BString.make(((BComponent)d).getName()));
      row.setCell(model().idCol, BString.make(lr(d).getSupervisorId()));
    }

    public MgrTypeInfo[] toTypes(Object d)
    {
      // Each result yields exactly one type, the registry type named by its type string.
      return new MgrTypeInfo[] { MgrTypeInfo.make(Sys.getRegistry().getType(lr(d).getTypeStr())) };
    }
  }

////////////////////////////////////////////////////////////////
//  Cols
////////////////////////////////////////////////////////////////

  private class IdCol
    extends MgrColumn
  {
    public IdCol(String header)
    {
      super(header, 1);
    }

    public Object get(Object row)
    {
      return lr(row).getSupervisorId();
    }
  }

  private class TypeCol
    extends MgrColumn
  {
    public TypeCol()
    {
      super(lexType, 4);
    }
    public Object get(Object row)
    {
      // The column shows the registered type's name, not the raw type string from the result.
      return Sys.getRegistry().getType(lr(row).getTypeStr()).getTypeName();
    }
  }

////////////////////////////////////////////////////////////////
// (mgr) State
////////////////////////////////////////////////////////////////

  private class State
    extends MgrState
  {
    /**
     * These are the learned roots captured on save; the field stays null until a save happens.
     */
    Object[] roots;

    protected void saveForOrd(BAbstractManager m)
    {
      super.saveForOrd(m);
      roots = m.getLearn().getRoots();
    }

    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      // If nothing was saved, the learn table keeps whatever the base restore left.
      if (roots != null)
      {
        BNiagaraScheduleImportManager manager = (BNiagaraScheduleImportManager) m;
        manager.getLearn().updateRoots(roots);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private static BImage iconImg = BImage.make(BIcon.std("schedule.png"));

  final UiLexicon lex = UiLexicon.makeUiLexicon(BNiagaraScheduleImportManager.class);
  /**
   * This supplies the header text for the type column from the bajaui lexicon.
   */
  final String lexType = UiLexicon.bajaui().getText("type");
}
