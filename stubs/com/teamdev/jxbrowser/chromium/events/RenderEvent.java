// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the render process of a browser.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class RenderEvent extends BrowserEvent
{
  public RenderEvent(Browser browser) { super(browser); }
}
