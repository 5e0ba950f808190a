// Stand-in for the framework's spy pages (javax.baja.spy.BSpy): a spy page at a path.
package javax.baja.spy;

import javax.baja.file.FilePath;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSpy extends BObject
{
  public BSpy(Spy spy, FilePath path) { this.spy = spy; this.path = path; }

  public Spy get() { return spy; }
  public FilePath getPath() { return path; }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSpy.class);

  private final Spy spy;
  private final FilePath path;
}
