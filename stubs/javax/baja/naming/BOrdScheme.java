// Stand-in for the framework's naming (javax.baja.naming.BOrdScheme): an ord scheme known by its id,
// which parses its query bodies and resolves them on a base target. A scheme registers itself when
// it is made (the registry loads the declared ones), and BOrd hands the queries of a registered
// scheme to it.
package javax.baja.naming;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BOrdScheme
  extends BObject
{
  protected BOrdScheme(String id) { this.id = id; SCHEMES.put(id, this); }

  public String getId() { return id; }

  public abstract OrdQuery parse(String queryBody);

  public abstract OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException;

  /** The scheme made with the id, or null; the schemes the modules declare are loaded first. */
  public static BOrdScheme lookup(String id)
  {
    if (!SCHEMES.containsKey(id) && !declaredLoaded)
    {
      declaredLoaded = true;
      Sys.getRegistry().getConcreteTypes(TYPE.getTypeInfo());
    }
    return SCHEMES.get(id);
  }
  private static volatile boolean declaredLoaded;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdScheme.class);

  private static final Map<String, BOrdScheme> SCHEMES = new ConcurrentHashMap<>();
  private final String id;
}
