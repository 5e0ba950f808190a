// Stand-in for the framework's file types (javax.baja.file.types.image): the type of image files (a
// file of the file system whose name has an image extension).
package javax.baja.file.types.image;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BImageFile
  extends javax.baja.file.BAbstractFile
  implements BIImageFile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImageFile.class);
}
