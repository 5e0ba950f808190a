// Stand-in for the framework's zip file space (javax.baja.file.zip.BZipSpace): the files inside a
// zip or jar file, seen as a file space.
package javax.baja.file.zip;

import javax.baja.file.BFileSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BZipSpace extends BFileSpace
{
  protected BZipSpace(String navName) { super(navName); }

  public static final Type TYPE = Sys.loadType(BZipSpace.class);
  public Type getType() { return TYPE; }
}
