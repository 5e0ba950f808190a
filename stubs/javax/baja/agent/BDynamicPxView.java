// Stand-in for the framework's dynamic px view (javax.baja.agent.BDynamicPxView): a px view whose
// px document is made for each target (generateXml) instead of read from a file.
package javax.baja.agent;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public abstract class BDynamicPxView extends BAbstractPxView
{
  /** The media the document is made for. */
  public static final Property media = newProperty(0, BTypeSpec.make("workbench:WbPxMedia"), null);

  public BTypeSpec getMedia() { return (BTypeSpec)get(media); }
  public void setMedia(BTypeSpec v) { set(media, v, null); }

  /** The px document (XML) for the target. */
  public abstract String generateXml(Object arg, Context cx);

  /** What tells the view's documents for one target apart from another's: the target's ord. */
  public String getUniqueId(OrdTarget target) { return getType() + ":" + target.getOrd(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicPxView.class);
}
