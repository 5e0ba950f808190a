// Stand-in for the web editors module (com.tridium.webeditors.util): a JavaScript module that
// decorates (adds commands to) another web view, found as an agent on the view's type.
package com.tridium.webeditors.util;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIJavaScriptDecorator
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIJavaScriptDecorator.class);
}
