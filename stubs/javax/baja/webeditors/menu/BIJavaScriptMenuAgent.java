// Stand-in for the web editors module (javax.baja.webeditors.menu): an agent that adds entries to a
// browser view's menu through its JavaScript module.
package javax.baja.webeditors.menu;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;

public interface BIJavaScriptMenuAgent
  extends BIJavaScript
{
  public static final Type TYPE = Sys.loadType(BIJavaScriptMenuAgent.class);
}
