// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): hears that the render process of a page ended.
package com.teamdev.jxbrowser.chromium.events;

public interface RenderListener
{
  void onRenderGone(RenderEvent event);
}
