// Stand-in for the framework's utilities (javax.baja.nre.util): a test that accepts or rejects an object.
package javax.baja.nre.util;

public interface IFilter
{
  boolean accept(Object o);
}
