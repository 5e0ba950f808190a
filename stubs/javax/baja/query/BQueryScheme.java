// Stand-in for the framework's query support (javax.baja.query): an ord scheme whose queries select
// entities (such as neql: or bql:); query handlers say which of these they can answer.
package javax.baja.query;

import javax.baja.naming.BOrdScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BQueryScheme extends BOrdScheme
{
  protected BQueryScheme(String id) { super(id); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BQueryScheme.class);
}
