// Stand-in for the framework's file types (javax.baja.file.types.text): the type of script files (a
// data file of the ".js" extension).
package javax.baja.file.types.text;

import javax.baja.file.BDataFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJavascriptFile
  extends BDataFile
{
  public String getMimeType() { return "text/javascript"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJavascriptFile.class);
}
