// Stand-in for the runtime's licence helpers (com.tridium.sys.license): a numeric limit read from an
// attribute of a licence feature.
package com.tridium.sys.license;

import javax.baja.license.Feature;

public final class LicenseUtil
{
  private LicenseUtil() {}

  /**
   * The limit the feature's attribute sets: "none" (or "unlimited") is no limit (Integer.MAX_VALUE),
   * a missing attribute is 0; anything else must be a number (NumberFormatException otherwise).
   */
  public static int parseLimit(Feature feature, String attribute)
  {
    String value = feature.get(attribute, null);
    if (value == null) return 0;
    value = value.trim();
    if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("unlimited")) return Integer.MAX_VALUE;
    return Integer.parseInt(value);
  }

  /** A licence date ("yyyy-MM-dd", or "never") as Java millis (UTC); "never" is Long.MAX_VALUE. */
  public static long parseDate(String s)
  {
    s = s.trim();
    if (s.equalsIgnoreCase("never")) return Long.MAX_VALUE;
    return java.time.LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
  }

  /** The licence date form of Java millis. */
  public static String formatDate(long millis)
  {
    if (millis == Long.MAX_VALUE) return "never";
    return java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString();
  }

  /** The date an attribute of the element holds, if it has one. */
  public static java.util.Optional<Long> getDateAttributeValue(javax.baja.xml.XElem elem, String attribute)
  {
    String s = elem.get(attribute, null);
    return s == null || s.trim().isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(parseDate(s));
  }

  /** The bytes a licence element is signed over: its XML text in UTF-8. */
  public static byte[] encode(javax.baja.xml.XElem elem)
  {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    javax.baja.xml.XWriter out = new javax.baja.xml.XWriter(bytes);
    elem.write(out);
    out.flush();
    return bytes.toByteArray();
  }

  /** Whether the signature (SHA256withRSA) of the data checks with the X.509 encoded public key. */
  public static boolean verify(byte[] data, byte[] signature, byte[] publicKey)
    throws Exception
  {
    java.security.PublicKey key = java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(publicKey));
    java.security.Signature sig = java.security.Signature.getInstance("SHA256withRSA");
    sig.initVerify(key);
    sig.update(data);
    return sig.verify(signature);
  }

  /**
   * Whether the signature checks with the licensing authority's own key. The stand-in runtime holds
   * no such key, so no signature checks.
   */
  public static boolean verify(byte[] data, byte[] signature) { return false; }
}
