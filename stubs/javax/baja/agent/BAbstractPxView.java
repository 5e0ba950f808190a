// Stand-in for the framework's agents (javax.baja.agent): the base of the px views a component holds.
package javax.baja.agent;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractPxView extends BComponent implements AgentInfo
{
  /** The icon of the view. */
  public static final javax.baja.sys.Property icon = newProperty(0, javax.baja.sys.BIcon.std("views/pxView.png"), null);
  public javax.baja.sys.BIcon getIcon() { return (javax.baja.sys.BIcon)get(icon); }

  /** What a user needs on the view's component to see the view. */
  public static final javax.baja.sys.Property requiredPermissions = newProperty(0, javax.baja.security.BPermissions.operatorRead, null);
  public javax.baja.security.BPermissions getRequiredPermissions() { return (javax.baja.security.BPermissions)get(requiredPermissions); }

  /** The media the view's document is made for (a subclass may hold it in a "media" property). */
  public javax.baja.util.BTypeSpec getMedia()
  {
    javax.baja.sys.BValue m = getSlot("media") == null ? null : get("media");
    return m instanceof javax.baja.util.BTypeSpec ? (javax.baja.util.BTypeSpec)m : javax.baja.util.BTypeSpec.make("workbench:WbPxMedia");
  }

  /** A px view is an agent of its own: the view component itself. */
  public javax.baja.registry.TypeInfo getAgentType() { return getType().getTypeInfo(); }
  public javax.baja.sys.BIcon getIcon(javax.baja.sys.Context cx) { return getIcon(); }
  public String getAgentId() { return getName() == null ? getType().toString() : getName(); }
  public javax.baja.sys.BObject getInstance() { return this; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractPxView.class);
}
