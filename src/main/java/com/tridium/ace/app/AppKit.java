package com.tridium.ace.app;

import com.tridium.ace.kit.Kit;

/**
 * AppKit is a kit as an app file names it: its name and the checksum of the kit the app was
 * built with.
 */
public class AppKit
  implements Kit
{
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public long getChecksum() { return checksum; }
  public void setChecksum(long checksum) { this.checksum = checksum; }

  // Private Data
  private String name = "";
  private long checksum;
}
