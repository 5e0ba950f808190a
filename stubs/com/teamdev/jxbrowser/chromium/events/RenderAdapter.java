// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a render listener that does nothing until overridden.
package com.teamdev.jxbrowser.chromium.events;

public class RenderAdapter implements RenderListener
{
  @Override public void onRenderGone(RenderEvent event) {}
}
