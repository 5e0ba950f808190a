// Stand-in for the driver framework's history export learn (javax.baja.driver.ui.history): the
// discovery side of a history export manager; Discover shows the local station's history devices,
// each holding its histories, which become exports of the manager's new type.
package javax.baja.driver.ui.history;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ExportLearn
  extends MgrLearn
{
  public ExportLearn(BHistoryExportManager manager)
  {
    super(manager);
  }

  /** The history devices of the local history database. */
  public Object[] getDiscovery(BComponent target)
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    return service == null ? new Object[0] : service.getDatabase().listDevices();
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[] { new MgrColumn(HistoryLearn.histLex.getText("history"), 0)
    {
      public Object get(Object row) { return row instanceof BIHistory ? ((BIHistory)row).getId().toString() : String.valueOf(row); }
    } };
  }

  public boolean isGroup(Object discovery) { return discovery instanceof BHistoryDevice; }
  /** The devices (depth 0) show their histories. */
  public boolean isDepthExpandable(int depth) { return depth == 0; }
  public boolean hasChildren(Object discovery) { return discovery instanceof BHistoryDevice; }

  public Object[] getChildren(Object discovery)
  {
    BHistoryService service = (BHistoryService)Sys.getService(BHistoryService.TYPE);
    return discovery instanceof BHistoryDevice && service != null ? service.getDatabase().listHistories((BHistoryDevice)discovery) : new Object[0];
  }

  /** A history becomes an export of the model's new type. */
  public MgrTypeInfo[] toTypes(Object discovery)
  {
    return discovery instanceof BIHistory ? getManager().getModel().getNewTypes() : new MgrTypeInfo[0];
  }

  public void toRow(Object discovery, MgrEditRow row) throws Exception {}
}
