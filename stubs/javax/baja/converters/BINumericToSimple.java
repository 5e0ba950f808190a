// Stand-in for the framework's value converters (javax.baja.converters.BINumericToSimple): a converter
// that maps numeric ranges to simple values through its map.
package javax.baja.converters;

import javax.baja.sys.BInterface;

public interface BINumericToSimple extends BInterface
{
  BNumericToSimpleMap getMap();
  void setMap(BNumericToSimpleMap map);
}
