// Stand-in for the framework core (javax.baja.util): a dotted version number such as "1.2.3".
package javax.baja.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Version
  implements Comparable<Version>
{
  /** The version of something that has none. */
  public static final Version NULL = new Version("0");

  public Version(String s)
  {
    parts = Arrays.stream(s.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  /** The first n parts of the version. */
  public boolean isNull() { return equals(NULL); }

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
}
