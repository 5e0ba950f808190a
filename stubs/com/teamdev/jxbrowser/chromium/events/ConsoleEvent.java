// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a message the page wrote to its console.
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class ConsoleEvent extends BrowserEvent
{
  public ConsoleEvent(Browser browser, String message) { super(browser); this.message = message; }

  public String getMessage() { return message; }

  @Override
  public String toString() { return message; }

  private final String message;
}
