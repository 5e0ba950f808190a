/*
 * Provides a history cursor bound to a config and context that ends at once.
 */
package com.tridium.history;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.HistoryCursor;
import javax.baja.sys.Context;

/**
 * A history cursor that never yields any records.
 */
public class EmptyHistoryCursor
  extends HistoryCursor
{
  public EmptyHistoryCursor(BHistoryConfig config,
                            BHistoryRecord iteratorRec,
                            Context context)
  {
    super(config, iteratorRec, context);
  }

  /**
   * Returning false on the first call means no record is ever produced.
   */
  protected boolean doNext(BHistoryRecord rec)
  {
    return false;
  }
}
