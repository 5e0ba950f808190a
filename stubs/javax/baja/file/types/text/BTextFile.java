// Stand-in for the framework's file types (javax.baja.file.types.text): a plain text file.
package javax.baja.file.types.text;

import javax.baja.file.BAbstractFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTextFile
  extends BAbstractFile
{
  public BTextFile() {}
  public BTextFile(javax.baja.file.BIFileStore store) { super(store); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextFile.class);
}
