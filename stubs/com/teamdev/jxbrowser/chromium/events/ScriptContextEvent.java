// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the script context (window) of a page.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class ScriptContextEvent extends BrowserEvent
{
  public ScriptContextEvent(Browser browser) { super(browser); }
}
