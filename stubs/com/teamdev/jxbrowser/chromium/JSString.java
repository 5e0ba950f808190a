// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a text value of the page.
package com.teamdev.jxbrowser.chromium;

public class JSString extends JSValue
{
  JSString(String s) { super(s); }
}
