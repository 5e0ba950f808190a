// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): an event of a browser.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class BrowserEvent extends java.util.EventObject
{
  public BrowserEvent(Browser browser) { super(browser); }

  public Browser getBrowser() { return (Browser)getSource(); }
}
