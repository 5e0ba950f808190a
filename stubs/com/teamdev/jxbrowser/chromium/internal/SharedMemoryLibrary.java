// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the process the engine runs in.
package com.teamdev.jxbrowser.chromium.internal;

public final class SharedMemoryLibrary
{
  private SharedMemoryLibrary() {}

  public static SharedMemoryLibrary getInstance() { return INSTANCE; }

  public long getCurrentProcessId() { return ProcessHandle.current().pid(); }

  private static final SharedMemoryLibrary INSTANCE = new SharedMemoryLibrary();
}
