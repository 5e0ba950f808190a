// Stand-in for the framework's file types (javax.baja.file.types.font): the type of font files.
package javax.baja.file.types.font;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFontFile
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFontFile.class);
}
