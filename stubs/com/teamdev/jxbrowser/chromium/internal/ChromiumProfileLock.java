// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the lock of a data folder: a lock file holding the id of the process that
// uses the folder; the folder is locked while another live process holds it.
package com.teamdev.jxbrowser.chromium.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ChromiumProfileLock
{
  public ChromiumProfileLock(String dataDir, String identifier, long processId)
  {
    File lock = new File(dataDir, "profile-" + identifier + ".lock");
    boolean held = false;
    try
    {
      if (lock.exists())
      {
        long owner = Long.parseLong(new String(Files.readAllBytes(lock.toPath()), StandardCharsets.US_ASCII).trim());
        held = owner != processId && ProcessHandle.of(owner).map(ProcessHandle::isAlive).orElse(false);
      }
      if (!held)
      {
        lock.getParentFile().mkdirs();
        Files.write(lock.toPath(), Long.toString(processId).getBytes(StandardCharsets.US_ASCII));
        lock.deleteOnExit();
      }
    }
    catch (IOException | NumberFormatException e) { held = false; }
    locked = held;
  }

  public boolean isLocked() { return locked; }

  private final boolean locked;
}
