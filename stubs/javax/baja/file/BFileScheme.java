// Stand-in for the framework's file ord scheme (javax.baja.file.BFileScheme): "file:" queries name a
// file by its path (BOrd resolves them itself; this names the scheme).
package javax.baja.file;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileScheme
  extends BOrdScheme
{
  public static final BFileScheme INSTANCE = new BFileScheme();

  private BFileScheme() { super("file"); }

  @Override
  public OrdQuery parse(String body) { return new FilePath(body); }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query) { return BOrd.make("file:" + query.getBody()).resolve(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileScheme.class);
}
