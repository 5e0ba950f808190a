// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the status text of a page changed.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class StatusEvent extends BrowserEvent
{
  public StatusEvent(Browser browser, String text) { super(browser); this.text = text; }

  public String getText() { return text; }

  private final String text;
}
