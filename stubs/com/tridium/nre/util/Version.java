// Stand-in for the framework's runtime utilities (com.tridium.nre.util.Version): a dotted version
// number such as "1" or "2.1", equal to another of the same parts.
package com.tridium.nre.util;

import java.util.Arrays;

public final class Version
{
  public Version(String s)
  {
    String[] p = s.trim().split("\\.");
    parts = new int[p.length];
    for (int i = 0; i < p.length; i++) parts[i] = Integer.parseInt(p[i]);
  }

  public int compareTo(Version o) { return Arrays.compare(parts, o.parts); }

  public boolean equals(Object o) { return o instanceof Version && Arrays.equals(((Version)o).parts, parts); }
  public int hashCode() { return Arrays.hashCode(parts); }
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (int part : parts) s.append(s.length() == 0 ? "" : ".").append(part);
    return s.toString();
  }

  private final int[] parts;
}
