// Stand-in for the runtime's security helpers (javax.baja.nre.util): comparisons of secrets that
// take the same time wherever the texts differ.
package javax.baja.nre.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class SecurityUtil
{
  /** Whether the bytes are equal (null equals only null), compared in constant time. */
  public static boolean equals(byte[] a, byte[] b)
  {
    return a == null || b == null ? a == b : java.security.MessageDigest.isEqual(a, b);
  }

  /** Whether the texts are equal (null equals only null), compared in constant time. */
  public static boolean equals(String a, String b)
  {
    if (a == null || b == null) return a == b;
    return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
  }

  private SecurityUtil() {}
}
