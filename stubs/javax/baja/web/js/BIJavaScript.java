// Stand-in for the station's web framework (javax.baja.web.js): a type whose browser-side code is a
// JavaScript module, named by its JsInfo.
package javax.baja.web.js;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIJavaScript
  extends BInterface
{
  JsInfo getJsInfo(Context cx);

  public static final Type TYPE = Sys.loadType(BIJavaScript.class);
}
