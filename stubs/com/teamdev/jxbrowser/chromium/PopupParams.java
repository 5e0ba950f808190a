// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a popup window the page opens.
package com.teamdev.jxbrowser.chromium;

public class PopupParams
{
  public PopupParams(String url) { this.url = url; }

  public String getURL() { return url; }

  private final String url;
}
