// Stand-in for the framework core (javax.baja.sys): a relation slot of a component, from the
// component to the entity its endpoint ord names.
package javax.baja.sys;

import javax.baja.naming.BOrd;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;

public class BRelation extends BStruct implements Relation
{
  public static final Property relationId = newProperty(0, "");
  public static final Property endpointOrd = newProperty(0, BOrd.NULL);

  public BRelation() {}

  public BRelation(Id id, BOrd endpoint)
  {
    setString(relationId, id.getQName());
    set(endpointOrd, endpoint);
  }

  /** The relation id as its qualified name (the relationId property). */
  public String getRelationId() { return getString(relationId); }
  public Id getId() { return Id.newId(getString(relationId)); }
  public BOrd getEndpointOrd() { return (BOrd)get(endpointOrd); }
  public boolean isInbound() { return false; }

  /** The entity the endpoint ord resolves to from the owning component, or null. */
  public Entity getEndpoint()
  {
    try
    {
      BObject o = getEndpointOrd().get(getParent());
      return o instanceof Entity ? (Entity)o : null;
    }
    catch (RuntimeException e) { return null; }
  }

  public String toString(Context cx) { return getString(relationId) + "->" + getEndpointOrd(); }

  public static final Type TYPE = Sys.loadType(BRelation.class);
  public Type getType() { return TYPE; }
}
