// Stand-in for the driver framework's history import manager model (javax.baja.driver.ui.history).
package javax.baja.driver.ui.history;

public class ImportModel
  extends ArchiveModel
{
  public ImportModel(BHistoryImportManager manager)
  {
    super(manager);
  }

  /** A column of a history config property of the imports (their config overrides). */
  public static class ConfigColumn extends javax.baja.workbench.mgr.MgrColumn
  {
    public ConfigColumn(String propName, String displayName, int flags, javax.baja.sys.BValue defaultValue)
    {
      super(displayName, flags);
      this.propName = propName;
      this.defaultValue = defaultValue;
    }

    public Object get(Object row)
    {
      if (!(row instanceof javax.baja.driver.history.BHistoryImport)) return null;
      javax.baja.sys.BValue v = ((javax.baja.driver.history.BHistoryImport)row).getConfigOverrides().get(propName);
      return v == null ? defaultValue : v;
    }

    public final String propName;
    public final javax.baja.sys.BValue defaultValue;
  }
}
