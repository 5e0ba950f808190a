// Stand-in for the framework's collections (javax.baja.collection.BIRandomAccessTable): a table
// whose rows can be counted and read by index.
package javax.baja.collection;

import javax.baja.sys.BIObject;

public interface BIRandomAccessTable<T extends BIObject>
  extends BITable<T>
{
  int size();

  Row<T> get(int index);
}
