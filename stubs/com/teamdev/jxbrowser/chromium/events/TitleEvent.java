// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the title of a page changed.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class TitleEvent extends BrowserEvent
{
  public TitleEvent(Browser browser, String title) { super(browser); this.title = title; }

  public String getTitle() { return title; }

  private final String title;
}
