// Stand-in for the framework's file types (javax.baja.file.types.audio): the type of audio files.
package javax.baja.file.types.audio;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAudioFile
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAudioFile.class);
}
