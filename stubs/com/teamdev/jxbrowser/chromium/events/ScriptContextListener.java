// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): hears that a page made its script context (window).
package com.teamdev.jxbrowser.chromium.events;

public interface ScriptContextListener
{
  void onScriptContextCreated(ScriptContextEvent event);
  void onScriptContextDestroyed(ScriptContextEvent event);
}
