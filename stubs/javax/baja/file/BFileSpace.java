// Stand-in for the framework's file spaces (javax.baja.file.BFileSpace): a named space of files
// (the local file system, a remote platform's files) in which a file path finds a file.
package javax.baja.file;

import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFileSpace extends BSpace
{
  protected BFileSpace(String navName) { super(navName); }
  protected BFileSpace(String navName, javax.baja.util.LexiconText displayName) { super(navName); }

  /** The file or directory at the path, or null when there is none. */
  public abstract BIFile findFile(FilePath path) throws Exception;

  public static final Type TYPE = Sys.loadType(BFileSpace.class);
  public Type getType() { return TYPE; }
}
