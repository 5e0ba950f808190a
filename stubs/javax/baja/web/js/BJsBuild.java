// Stand-in for the station's web framework (javax.baja.web.js): one module's bundled JavaScript
// build: its id, its built files and the builds it depends on.
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJsBuild
  extends BSingleton
{
  protected BJsBuild(String id, BOrd[] files, Type[] dependencies)
  {
    this.id = id;
    this.files = files;
    this.dependencies = dependencies;
  }

  public String getId() { return id; }
  public BOrd[] getFiles() { return files.clone(); }
  public Type[] getDependencies() { return dependencies.clone(); }

  private final String id;
  private final BOrd[] files;
  private final Type[] dependencies;

  public static final Type TYPE = Sys.loadType(BJsBuild.class);

  /** A build of one file. */
  protected BJsBuild(String id, BOrd file, Type[] dependencies) { this(id, new BOrd[] { file }, dependencies); }
}
