// Stand-in for the framework core (javax.baja.util): a dotted version number such as "1.2.3".
package javax.baja.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Version
  implements Comparable<Version>
{
  /** The version of something that has none. */
  public static final Version NULL = new Version("0");
  public static final Version ZERO = NULL;

  public Version(int[] parts) { this.parts = parts.clone(); }

  public Version(String s)
  {
    parts = Arrays.stream(s.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  /** The first n parts of the version. */
  public boolean isNull() { return equals(NULL); }

  /** The part at the index, most significant first; zero where the version has no such part. */
  public int get(int index) { return index < parts.length ? parts[index] : 0; }
  public int size() { return parts.length; }
  public int major() { return get(0); }
  public int minor() { return get(1); }
  public int build() { return get(2); }
  public int patch() { return get(3); }

  public String toString(int n)
  {
    return Arrays.stream(parts).limit(n).mapToObj(Integer::toString).collect(Collectors.joining("."));
  }

  @Override
  public String toString() { return toString(parts.length); }

  @Override
  public int compareTo(Version o) { return Arrays.compare(parts, o.parts); }

  @Override
  public boolean equals(Object o) { return o instanceof Version && Arrays.equals(parts, ((Version)o).parts); }

  @Override
  public int hashCode() { return Arrays.hashCode(parts); }

  private final int[] parts;

  /** The major and minor parts of the version ("4.10" of "4.10.1.36"). */
  public Version toMinorVersion() { return new Version(get(0) + "." + get(1)); }
}
