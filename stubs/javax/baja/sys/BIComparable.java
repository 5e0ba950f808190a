// Stand-in for the framework core (javax.baja.sys): a value that orders itself against others.
package javax.baja.sys;

public interface BIComparable
  extends BInterface
{
  int compareTo(Object o);

  Type TYPE = Sys.loadType(BIComparable.class);
}
