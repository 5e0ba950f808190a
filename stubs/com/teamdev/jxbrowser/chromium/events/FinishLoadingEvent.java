// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a frame finished loading.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class FinishLoadingEvent extends BrowserEvent
{
  public FinishLoadingEvent(Browser browser, String url, boolean mainFrame)
  {
    super(browser);
    this.url = url; this.mainFrame = mainFrame;
  }

  public String getValidatedURL() { return url; }
  public boolean isMainFrame() { return mainFrame; }

  private final String url;
  private final boolean mainFrame;
}
