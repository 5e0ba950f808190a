// Stand-in for the framework core (javax.baja.sys): a complex value without links or dynamic lifecycle.
package javax.baja.sys;

public class BStruct extends BComplex
{
  /** Told when a property of the struct changed. */
  public void changed(Property property, Context context) {}

  void fireChanged(Property p, Context cx) { changed(p, cx); super.fireChanged(p, cx); }

  public static final Type TYPE = Sys.loadType(BStruct.class);
  public Type getType() { return TYPE; }
}
