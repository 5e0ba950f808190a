// Stand-in for the web module (javax.baja.web.BWebProfileConfig): a user's mix-in naming the type of
// the web profile the user gets.
package javax.baja.web;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BWebProfileConfig extends BComponent
{
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebProfileConfig.class);

  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
}
