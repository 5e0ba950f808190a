// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a load listener that does nothing until overridden.
package com.teamdev.jxbrowser.chromium.events;

public class LoadAdapter implements LoadListener
{
  @Override public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {}
  @Override public void onFinishLoadingFrame(FinishLoadingEvent event) {}
  @Override public void onFailLoadingFrame(FailLoadingEvent event) {}
}
