// Stand-in for the runtime's thread-factory helper (com.tridium.nre.util): makes daemon threads named
// after the given name and a running count.
package com.tridium.nre.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory
{
  public NamedThreadFactory(String name) { this.name = name; }

  public Thread newThread(Runnable r)
  {
    Thread t = new Thread(r, name + "-" + count.incrementAndGet());
    t.setDaemon(true);
    return t;
  }

  private final String name;
  private final AtomicInteger count = new AtomicInteger();
}
