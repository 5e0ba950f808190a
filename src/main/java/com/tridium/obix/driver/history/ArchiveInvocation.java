/*
 * Wraps an archive action on a history import as a queued invocation, keeping a typed reference to
 * the import so BObixHistoryDeviceExt.post can check its fault status before enqueuing.
 */
package com.tridium.obix.driver.history;

import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.util.Invocation;

/**
* An asynchronous invocation object used by the
* BObixHistoryDeviceExt class.
*/
public class ArchiveInvocation
  extends Invocation
{   
  public ArchiveInvocation(BObixHistoryImport himp,
                           Action action,
                           BValue argument,
                           Context context)
  {
    super(himp, action, argument, context);
    // Kept so the throttle can read the import's status and name without casting the target.
    historyImport = himp;
  }

  // -- Proxy methods ------------------------------------------------------
  
  public BObixHistoryImport getHistoryImport() { return historyImport; }
  
  // -- Fields -------------------------------------------------------------

  private BObixHistoryImport historyImport;
}
