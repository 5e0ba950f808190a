// Stand-in for the framework's file types (javax.baja.file.types.video): the type of video files.
package javax.baja.file.types.video;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoFile
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoFile.class);
}
