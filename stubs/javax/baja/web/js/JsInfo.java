// Stand-in for the station's web framework (javax.baja.web.js): where a type's JavaScript module
// is (its ord) and the build (BJsBuild type) that bundles it.
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.Type;

public final class JsInfo
{
  public static JsInfo make(BOrd jsOrd, Type buildType)
  {
    return new JsInfo(jsOrd, buildType);
  }

  private JsInfo(BOrd jsOrd, Type buildType)
  {
    this.jsOrd = jsOrd;
    this.buildType = buildType;
  }

  /** The ord of the JavaScript module. */
  public BOrd getJs() { return jsOrd; }
  /** The build (BJsBuild type) that bundles the module. */
  public Type getBuildType() { return buildType; }
  public String toString() { return jsOrd + " (" + buildType + ")"; }

  private final BOrd jsOrd;
  private final Type buildType;
}
