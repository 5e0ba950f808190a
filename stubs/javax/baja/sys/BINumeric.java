// Stand-in for the framework core (javax.baja.sys): something that reads as a number.
package javax.baja.sys;

public interface BINumeric extends BIObject
{
  Type TYPE = Sys.loadType(BINumeric.class);
  double getNumeric();
  default BFacets getNumericFacets() { return BFacets.NULL; }
}
