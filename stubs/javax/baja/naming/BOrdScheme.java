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

  public abstract OrdQuery parse(String body);

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdScheme.class);

  private final String id;
}
