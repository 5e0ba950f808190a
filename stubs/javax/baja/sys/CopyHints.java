// Stand-in for the framework core (javax.baja.sys): how a value is copied (handles swizzled, the
// defaultOnClone flags applied). The stand-in copy keeps every slot either way.
package javax.baja.sys;

public class CopyHints
{
  public boolean swizzleHandles;
  public boolean defaultOnClone = true;
}
