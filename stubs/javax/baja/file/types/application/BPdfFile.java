// Stand-in for the framework's file types (javax.baja.file.types.application): the type of PDF files.
package javax.baja.file.types.application;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPdfFile
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPdfFile.class);
}
