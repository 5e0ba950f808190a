// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the data (cookies, cache) that the browsers made with it share, kept under its data folder.
package com.teamdev.jxbrowser.chromium;

import java.io.File;

public class BrowserContext
{
  public BrowserContext(BrowserContextParams params)
  {
    dataDir = params.getDataDir();
    identifier = Integer.toHexString(dataDir.hashCode());
  }

  /** The context of the data folder of the user. */
  public static synchronized BrowserContext defaultContext()
  {
    if (defaultContext == null)
      defaultContext = new BrowserContext(new BrowserContextParams(new File(System.getProperty("java.io.tmpdir"), "chromium-standin").getPath()));
    return defaultContext;
  }

  public String getDataDir() { return dataDir; }
  public String getCacheDir() { return dataDir + File.separator + "Cache"; }
  public String getMemoryDir() { return dataDir + File.separator + "Memory"; }
  public String getIdentifier() { return identifier; }

  public ProtocolService getProtocolService() { return protocolService; }
  public NetworkService getNetworkService() { return networkService; }
  /** The cookies of the browsers of the context. */
  public CookieStorage getCookieStorage() { return cookies; }

  private static BrowserContext defaultContext;
  private final String dataDir;
  private final String identifier;
  private final ProtocolService protocolService = new ProtocolService();
  private final NetworkService networkService = new NetworkService();
  private final CookieStorage cookies = new CookieStorage();
}
