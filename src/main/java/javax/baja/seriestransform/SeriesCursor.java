/*
 * Common base for series table cursors; it hands the table to the library cursor base and returns
 * null from getContext.
 */
package javax.baja.seriestransform;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.sys.BComplex;
import javax.baja.sys.Context;

public abstract class SeriesCursor<T extends BComplex>
  extends AbstractTableCursor<T>
{

  protected SeriesCursor(BITable<T> table) {
    super(table);
  }

  public Context getContext()
  {
    return null;
  }

}
