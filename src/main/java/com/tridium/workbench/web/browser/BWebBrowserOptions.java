package com.tridium.workbench.web.browser;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

/**
 * BWebBrowserOptions are the user's options of the workbench's web browser:
 * whether the web development tools (the browser engine's remote debugger)
 * are on.  They are loaded from, and saved to, the user's options.
 */
public class BWebBrowserOptions
  extends BUserOptions
{
  /** Whether the engine starts with its remote debugging port open. */
  public static final Property webDevelopmentTools = newProperty(0, false, null);
  public boolean getWebDevelopmentTools() { return getBoolean(webDevelopmentTools); }
  public void setWebDevelopmentTools(boolean v) { setBoolean(webDevelopmentTools, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebBrowserOptions.class);

  /** The user's options. */
  public static BWebBrowserOptions get()
  {
    return (BWebBrowserOptions)load(TYPE);
  }
}
