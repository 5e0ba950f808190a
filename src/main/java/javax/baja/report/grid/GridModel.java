package javax.baja.report.grid;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.util.BFormat;

/**
 * The rows and columns a grid resolves to: for each cell its target and the object shown.
 */
public abstract class GridModel
{
  public abstract int getRowCount();

  public abstract int getColumnCount();

  public abstract String getColumnName(int col);

  /** The format that displays the column's values, or null for their default text. */
  public abstract BFormat getColumnFormat(int col);

  public abstract OrdTarget getTargetAt(int row, int col);

  public abstract BObject getObjectAt(int row, int col);
}
