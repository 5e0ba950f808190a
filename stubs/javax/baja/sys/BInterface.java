// Stand-in for the framework core (javax.baja.sys): the base of the typed interfaces (BIxxx) that
// components implement.
package javax.baja.sys;

public interface BInterface
  extends BIObject
{
  public static final Type TYPE = Sys.loadType(BInterface.class);
}
