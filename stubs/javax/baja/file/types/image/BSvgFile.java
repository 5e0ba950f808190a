// Stand-in for the framework's file types (javax.baja.file.types.image): the type of SVG image files.
package javax.baja.file.types.image;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSvgFile
  extends BImageFile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSvgFile.class);
}
