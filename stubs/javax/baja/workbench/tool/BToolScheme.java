// Stand-in for the workbench's "tool" ord scheme: "tool:<module:Type>" resolves to the workbench's one
// instance of that tool type (made on first use, the root of a space of its own, so that a following
// "slot:/" stays in the tool).
package javax.baja.workbench.tool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BToolScheme
  extends BOrdScheme
{
  public static final BToolScheme INSTANCE = new BToolScheme();

  private BToolScheme() { super("tool"); }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    Type type = Sys.getType(query.getBody());
    return new OrdTarget(base, tools.computeIfAbsent(type, t ->
    {
      BComponent tool = (BComponent)t.getInstance();
      new BComponentSpace("tool", null, BOrd.make("tool:" + t.getTypeSpec())).setRootComponent(tool);
      return tool;
    }));
  }

  private final Map<Type, BComponent> tools = new ConcurrentHashMap<>();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolScheme.class);
}
