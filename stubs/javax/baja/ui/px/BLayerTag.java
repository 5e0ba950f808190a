// Stand-in for the UI toolkit's px layer tag (javax.baja.ui.px.BLayerTag): the value a widget holds
// (as a property of its own) to belong to the px layer of that name; NULL for none.
package javax.baja.ui.px;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLayerTag extends BStruct
{
  public static final Property layerName = newProperty(0, "", null);
  public String getLayerName() { return getString(layerName); }
  public void setLayerName(String v) { setString(layerName, v, null); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLayerTag.class);

  /** No layer. */
  public static final BLayerTag NULL = new BLayerTag("");

  public BLayerTag() {}
  public BLayerTag(String name) { setLayerName(name); }
}
