// Stand-in for the framework's data recovery (com.tridium.dataRecovery): records changes of critical
// slots for recovery after a power loss; a change made in SKIP_CRITICAL_CX is not recorded.
package com.tridium.dataRecovery;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

public final class BDataRecoveryComponentRecorder
{
  private BDataRecoveryComponentRecorder() {}

  public static final Context SKIP_CRITICAL_CX = new BasicContext();
}
