// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): hears the status text of a page.
package com.teamdev.jxbrowser.chromium.events;

@FunctionalInterface
public interface StatusListener
{
  void onStatusChange(StatusEvent event);
}
