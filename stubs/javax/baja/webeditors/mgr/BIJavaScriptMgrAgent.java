// Stand-in for the browser editors framework (javax.baja.webeditors.mgr): an agent whose browser-side
// JavaScript module is a manager view of the type it is on.
package javax.baja.webeditors.mgr;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;

public interface BIJavaScriptMgrAgent
  extends BIJavaScript
{
  public static final Type TYPE = Sys.loadType(BIJavaScriptMgrAgent.class);
}
