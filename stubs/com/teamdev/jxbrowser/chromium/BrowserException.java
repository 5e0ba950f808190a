// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the engine cannot start.
package com.teamdev.jxbrowser.chromium;

public class BrowserException extends RuntimeException
{
  public BrowserException(String message) { super(message); }
}
