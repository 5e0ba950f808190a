/*
 * Finds the users under the user service of the active station and returns them as the components
 * this name picker offers. A BQL query collects each user's handle ord, and then every ord is
 * resolved together in one batch.
 */
package com.tridium.exporttags.ui;

import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Slight modification to the near stock BComponentNamePickerFE
 *
 */
public final class BUserNamePickerFE
  extends BComponentNamePickerFE
{
    @Override
    public Type getType()                                               { return TYPE; }
    public static final Type TYPE                                       = Sys.loadType(BUserNamePickerFE.class);

  /**
   * Get the list of components
   */
  public BComponent[] list()
    throws Exception
  {
    // query the users of the user service by their handle ords
    BOrd activeOrd = getWbShell().getActiveOrd();
    // The query selects only the handleOrd column, for each baja:User directly under the
    // UserService (stop depth=1).
    BITable<?> res = (BITable<?>)BOrd.make(
      activeOrd, 
      "service:baja:UserService|bql:select handleOrd from baja:User stop depth=1"
      ).get();
    Array<BOrd> ordsArray = new Array<BOrd>(BOrd.class);
    // Column 0 is the handleOrd column, the only one selected.
    Column ordCol = res.getColumns().get(0);
    try (TableCursor<?> c = res.cursor())
    {
      while (c.next())
        ordsArray.add(BOrd.make(activeOrd, ((Object)c.cell(ordCol)).toString()));
    }
    // Resolving every ord in one BatchResolve avoids a separate resolve per user.
    BatchResolve batch = new BatchResolve((BOrd[])ordsArray.trim());
    return batch.resolve(null).getTargetComponents();
  }
}
