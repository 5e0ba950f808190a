// Stand-in for the framework core (javax.baja.sys): something that reads as a boolean.
package javax.baja.sys;

public interface BIBoolean extends BIObject
{
  boolean getBoolean();
  default BFacets getBooleanFacets() { return BFacets.NULL; }
  Type TYPE = Sys.loadType(BIBoolean.class);
}
