// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a Java function the page calls.
package com.teamdev.jxbrowser.chromium;

@FunctionalInterface
public interface JSFunctionCallback
{
  Object invoke(Object... args);
}
