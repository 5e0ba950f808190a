// Stand-in for the framework's px view agent (javax.baja.agent.BPxView): a dynamic view child of a
// component that shows a px file.
package javax.baja.agent;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPxView extends BAbstractPxView
{
  public static final Property pxFile = newProperty(0, BOrd.NULL, null);
  public BOrd getPxFile() { return (BOrd)get(pxFile); }
  public void setPxFile(BOrd v) { set(pxFile, v, null); }

  /** Names the media the view's document is made for (kept in its "media" property). */
  public void setMedia(javax.baja.util.BTypeSpec v) { if (getSlot("media") == null) add("media", v); else set("media", v); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxView.class);
}
