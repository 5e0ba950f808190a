// Stand-in for the framework core (javax.baja.sys): something that reads as an enum.
package javax.baja.sys;

public interface BIEnum extends BIObject
{
  BEnum getEnum();
  default BFacets getEnumFacets() { return BFacets.NULL; }
  Type TYPE = Sys.loadType(BIEnum.class);
}
