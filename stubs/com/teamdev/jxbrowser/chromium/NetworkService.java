// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the network layer of a browser context.
package com.teamdev.jxbrowser.chromium;

public class NetworkService
{
  public void setNetworkDelegate(NetworkDelegate delegate) { this.delegate = delegate; }
  public NetworkDelegate getNetworkDelegate() { return delegate; }

  private NetworkDelegate delegate;
}
