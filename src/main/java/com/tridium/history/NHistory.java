/*
 * Declares open-state checks, deferred opening and attaching a table handle.
 */
package com.tridium.history;

import com.tridium.history.db.TableHandle;

public interface NHistory
{
  public boolean isOpen();
  public void initOpen();
  public void setTable(TableHandle table);
}
