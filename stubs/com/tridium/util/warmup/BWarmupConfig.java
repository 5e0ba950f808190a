// Stand-in for the station's warmup settings (com.tridium.util.warmup.BWarmupConfig): the warmup
// tasks run on the current thread until it is interrupted (user activity interrupts them).
package com.tridium.util.warmup;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWarmupConfig
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWarmupConfig.class);

  /** Stop the warmup running on this thread when the thread has been interrupted. */
  public static void checkInterrupted()
  {
    if (Thread.currentThread().isInterrupted())
      throw new WarmupInterruptError(new InterruptedException("warmup interrupted"));
  }

  /** Thrown through the warmup's rendering to stop it. */
  public static class WarmupInterruptError
    extends Error
  {
    public WarmupInterruptError(Throwable cause) { super(cause); }
  }
}
