// Stand-in for the framework's value converters (javax.baja.converters.BIEnumToSimple): a converter
// that maps enum ordinals to simple values through its map.
package javax.baja.converters;

import javax.baja.sys.BInterface;

public interface BIEnumToSimple extends BInterface
{
  BEnumToSimpleMap getMap();
  void setMap(BEnumToSimpleMap map);
}
