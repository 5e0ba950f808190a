// Stand-in for the framework's file types (javax.baja.file.types.text): the type of script files.
package javax.baja.file.types.text;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJavascriptFile
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJavascriptFile.class);
}
