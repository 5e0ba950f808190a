// Stand-in for the framework's file types (javax.baja.file.types.image): the contract of image files.
package javax.baja.file.types.image;

import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIImageFile
  extends BIFile
{
  Type TYPE = Sys.loadType(BIImageFile.class);
}
