// Stand-in for the station's execution engine manager (com.tridium.sys.engine). The stand-in station
// executes a component as soon as an input changes, so every engine cycle has already run when
// asked: each call answers a later cycle.
package com.tridium.sys.engine;

import java.util.concurrent.atomic.AtomicInteger;

public class EngineManager
{
  /** The count of engine cycles run so far. */
  public int getCycles() { return cycles.incrementAndGet(); }

  private final AtomicInteger cycles = new AtomicInteger();

  /** The priority of the engine's thread. */
  public int getPriority() { return Thread.NORM_PRIORITY; }
}
