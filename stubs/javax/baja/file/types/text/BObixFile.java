// Stand-in for the framework's file types (javax.baja.file.types.text): an oBIX XML document file.
package javax.baja.file.types.text;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BObixFile
  extends BXmlFile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixFile.class);
}
