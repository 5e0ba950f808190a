// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a frame failed to load.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class FailLoadingEvent extends BrowserEvent
{
  public FailLoadingEvent(Browser browser, String url, boolean mainFrame, String errorDescription)
  {
    super(browser);
    this.url = url; this.mainFrame = mainFrame; this.errorDescription = errorDescription;
  }

  public String getValidatedURL() { return url; }
  public boolean isMainFrame() { return mainFrame; }
  public String getErrorDescription() { return errorDescription; }

  private final String url, errorDescription;
  private final boolean mainFrame;
}
