// Stand-in for the browser script library's type extensions (javax.baja.bajascript): a singleton agent
// on a type that names the browser script extending that type in the browser.
package javax.baja.bajascript;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

public abstract class BBajaScriptTypeExt
  extends BSingleton
{
  /** The script of the type extension. */
  public abstract JsInfo getTypeExtJs(Context cx);

  public static final Type TYPE = Sys.loadType(BBajaScriptTypeExt.class);
  public Type getType() { return TYPE; }
}
