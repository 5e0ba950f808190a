// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): hears the loads of the frames of a page.
package com.teamdev.jxbrowser.chromium.events;

public interface LoadListener
{
  void onProvisionalLoadingFrame(ProvisionalLoadingEvent event);
  void onFinishLoadingFrame(FinishLoadingEvent event);
  void onFailLoadingFrame(FailLoadingEvent event);
}
