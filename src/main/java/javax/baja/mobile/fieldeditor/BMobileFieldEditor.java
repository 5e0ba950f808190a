package javax.baja.mobile.fieldeditor;

import javax.baja.agent.BIAgent;
import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * BMobileFieldEditor is the super class of the mobile client
 * field editors.  A mobile field editor is in charge of serving the
 * appropriate javascript/css files that are used in the field editing
 * process.
 */
@Deprecated
public abstract class BMobileFieldEditor
  extends BSingleton
  implements BIAgent
{

////////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////////

  /**
   * Return an array of BOrds for the javascript resources
   * which should be included in the mobile client
   * "Edit Property" page.
   */
  public abstract BOrd[] getJavaScriptResources(BMobileWebProfile profile,
                                                BIMobileWebView view,
                                                Context cx);

  /**
   * Return an array of BOrds for the cssResources
   * which should be included in the mobile client
   * "Edit Property" page.
   */
  public abstract BOrd[] getCssResources(BMobileWebProfile profile,
                                         BIMobileWebView view,
                                         Context cx);

////////////////////////////////////////////////////////////////////
// BMobileFieldEditor
////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BMobileFieldEditor.class);
}
