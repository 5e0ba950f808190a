// Stand-in for the workbench's exportable table view contract (javax.baja.workbench.view.BIExportableTableView):
// a view whose table the table exporters export.
package javax.baja.workbench.view;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;

public interface BIExportableTableView
  extends BInterface
{
  /** The table to export. */
  BTable getExportTable();

  Type TYPE = Sys.loadType(BIExportableTableView.class);
}
