// Stand-in for the framework's component sync (javax.baja.sync.SetFacetsOp): the facets of a slot of
// a component changed.
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

/**
 * Null facets become BFacets.NULL, so encode always writes "x"; commit replaces the named slot's
 * facets, throwing if absent.
 */
public class SetFacetsOp
  extends SyncOp
{
  public SetFacetsOp(BComponent component, String slotName, BFacets facets)
  {
    super(component);
    this.slotName = slotName;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public String getSlotName() { return slotName; }
  public BFacets getFacets() { return facets; }

  public int getId() { return ID; }
  public static final int ID = 'x';

  public void commit(Context cx) throws Exception
  {
    Slot s = getComponent().getSlot(slotName);
    if (s == null) throw new IllegalArgumentException("no slot " + slotName + " on " + getComponent().toPathString());
    getComponent().setFacets(s, facets, cx);
  }

  protected void encode(SyncEncoder out) throws IOException
  {
    out.getPlugin().attr("n", slotName);
    out.getPlugin().attr("x", facets.encodeToString());
  }

  private final String slotName;
  private final BFacets facets;
}
