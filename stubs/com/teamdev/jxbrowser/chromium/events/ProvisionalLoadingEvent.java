// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a frame starts loading a URL.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class ProvisionalLoadingEvent extends BrowserEvent
{
  public ProvisionalLoadingEvent(Browser browser, String url, boolean mainFrame, boolean sameDocument)
  {
    super(browser);
    this.url = url; this.mainFrame = mainFrame; this.sameDocument = sameDocument;
  }

  public String getURL() { return url; }
  public boolean isMainFrame() { return mainFrame; }
  /** A move within the document (a fragment). */
  public boolean isSameDocument() { return sameDocument; }

  private final String url;
  private final boolean mainFrame, sameDocument;
}
