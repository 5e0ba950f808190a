// Stand-in for the framework naming (javax.baja.naming): an ord scheme, known by its id, that parses
// the body of its queries and resolves them from a base target.
package javax.baja.naming;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BOrdScheme
  extends BObject
{
  protected BOrdScheme(String id) { this.id = id; SCHEMES.put(id, this); }

  /** The scheme made with the id (each registers itself; the registry loads the declared ones), or null. */
  public static BOrdScheme lookup(String id)
  {
    if (!SCHEMES.containsKey(id) && !declaredLoaded)
    {
      declaredLoaded = true;
      Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
    }
    return SCHEMES.get(id);
  }
  private static final java.util.Map<String, BOrdScheme> SCHEMES = new java.util.concurrent.ConcurrentHashMap<>();
  private static volatile boolean declaredLoaded;

  public String getId() { return id; }

  /** The query of the body; a scheme whose body needs no parsing keeps it as it is. */
  public OrdQuery parse(String body) { return new BasicQuery(getId(), body) {}; }

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query);

  /** Resolve the query, asking the client for credentials where the scheme signs in. */
  public OrdTarget resolve(OrdTarget base, OrdQuery query, com.tridium.authn.AuthenticationClient client) { return resolve(base, query); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdScheme.class);

  private final String id;
}
