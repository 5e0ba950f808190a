// Stand-in for the framework's tag system (javax.baja.tag): the qualified name of a tag or relation,
// "namespace:name", the namespace being optional.
package javax.baja.tag;

import java.util.Objects;

public final class Id
{
  private Id(String dictionary, String name)
  {
    this.dictionary = dictionary;
    this.name = name;
  }

  /** Parse "ns:name" or "name". */
  public static Id newId(String qname)
  {
    Objects.requireNonNull(qname, "qname");
    int colon = qname.indexOf(':');
    if (colon < 0) return newId("", qname);
    return newId(qname.substring(0, colon), qname.substring(colon + 1));
  }

  public static Id newId(String dictionary, String name)
  {
    Objects.requireNonNull(name, "name");
    if (name.isEmpty() || name.indexOf(':') >= 0)
      throw new IllegalArgumentException("Invalid tag name: \"" + name + '"');
    return new Id(dictionary == null ? "" : dictionary, name);
  }

  public String getDictionary() { return dictionary; }
  public String getName() { return name; }
  public boolean hasDictionary() { return !dictionary.isEmpty(); }
  public String getQName() { return hasDictionary() ? dictionary + ':' + name : name; }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof Id && ((Id)o).dictionary.equals(dictionary) && ((Id)o).name.equals(name);
  }

  @Override
  public int hashCode() { return dictionary.hashCode() * 31 + name.hashCode(); }

  @Override
  public String toString() { return getQName(); }

  private final String dictionary;
  private final String name;
}
