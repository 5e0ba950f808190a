// Stand-in for the framework's value formatter interface (javax.baja.util.IFormat): text of a value.
package javax.baja.util;

import javax.baja.sys.BFacets;

public interface IFormat
{
  String format(Object obj, BFacets facets);
}
