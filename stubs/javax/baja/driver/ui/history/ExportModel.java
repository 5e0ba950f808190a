// Stand-in for the driver framework's history export manager model (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

public class ExportModel
  extends ArchiveModel
{
  public ExportModel(BHistoryExportManager manager)
  {
    super(manager);
  }
}
