// Stand-in for the framework's component sync (javax.baja.sync.AddOp): a dynamic property was added
// to a component (a name ending in "?" asks for a unique one).
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;

public class AddOp
  extends SyncOp
{
  public AddOp(BComponent component, String slotName, BValue value, int flags, BFacets facets)
  {
    super(component);
    this.slotName = slotName;
    this.value = value;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public String getSlotName() { return slotName; }
  public BValue getValue() { return value; }
  public int getFlags() { return flags; }
  public BFacets getFacets() { return facets; }
  /** The name the property got when committed (null before). */
  public String getNewSlotName() { return newSlotName; }

  public int getId() { return ID; }
  public static final int ID = 'a';

  public void commit(Context cx) throws Exception
  {
    newSlotName = getComponent().add(slotName, value.newCopy(), flags, facets, cx).getName();
  }

  protected void encode(SyncEncoder out) throws IOException
  {
    out.getPlugin().attr("n", slotName);
    if (flags != 0) out.getPlugin().attr("f", Flags.encodeToString(flags));
    if (!facets.isNull()) out.getPlugin().attr("x", facets.encodeToString());
    out.key("v"); out.encode(null, value, 0);
  }

  private final String slotName;
  private final BValue value;
  private final int flags;
  private final BFacets facets;
  private String newSlotName;
}
