// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a script context listener that does nothing until overridden.
package com.teamdev.jxbrowser.chromium.events;

public class ScriptContextAdapter implements ScriptContextListener
{
  @Override public void onScriptContextCreated(ScriptContextEvent event) {}
  @Override public void onScriptContextDestroyed(ScriptContextEvent event) {}
}
