// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): what an alert or confirm dialog of the page shows.
package com.teamdev.jxbrowser.chromium;

public class DialogParams
{
  public DialogParams(String message) { this.message = message; }

  public String getMessage() { return message; }

  private final String message;
}
