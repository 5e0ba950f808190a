// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): where a browser context keeps its data.
package com.teamdev.jxbrowser.chromium;

public class BrowserContextParams
{
  public BrowserContextParams(String dataDir) { this.dataDir = dataDir; }

  public String getDataDir() { return dataDir; }

  private final String dataDir;
}
