// Stand-in for the host's transfer engine (com.tridium.sys.transfer.TransferStrategy): where a paste or
// drop really goes. Here a target is its own actual target.
package com.tridium.sys.transfer;

import javax.baja.sys.BObject;

public final class TransferStrategy
{
  private TransferStrategy() {}

  public static BObject toActualTarget(BObject target) { return target; }
}
