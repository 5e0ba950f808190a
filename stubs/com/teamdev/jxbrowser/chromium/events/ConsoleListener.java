// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): hears the console of a page.
package com.teamdev.jxbrowser.chromium.events;

@FunctionalInterface
public interface ConsoleListener
{
  void onMessage(ConsoleEvent event);
}
