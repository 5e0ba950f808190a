// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a step run with an object.
package com.teamdev.jxbrowser.chromium;

@FunctionalInterface
public interface Callback<T>
{
  void invoke(T value);
}
