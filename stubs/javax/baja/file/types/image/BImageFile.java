// Stand-in for the framework's file types (javax.baja.file.types.image): the type of image files.
package javax.baja.file.types.image;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BImageFile
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImageFile.class);
}
