// Stand-in for the framework's crypto core (com.tridium.crypto.core.cert): what a new key pair and
// certificate are made with.
package com.tridium.crypto.core.cert;

import java.util.Base64;
import java.util.Date;

public class NCertificateParameters
{
  public NCertificateParameters(String alias, String subjectDn, String issuerDn, Date notBefore, Date notAfter,
                                int keySize, KeyPurpose purpose, String alternativeName, String email,
                                String password)
  {
    this.alias = alias;
    this.subjectDn = subjectDn;
    this.issuerDn = issuerDn;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.keySize = keySize;
    this.purpose = purpose;
    this.alternativeName = alternativeName;
    this.email = email;
    this.password = password;
  }

  /** Parameters from their encodeToString form. */
  public NCertificateParameters(String encoded)
  {
    String[] f = encoded.split("\n", -1);
    alias = dec(f[0]);
    subjectDn = dec(f[1]);
    issuerDn = dec(f[2]);
    notBefore = new Date(Long.parseLong(f[3]));
    notAfter = new Date(Long.parseLong(f[4]));
    keySize = Integer.parseInt(f[5]);
    purpose = KeyPurpose.valueOf(f[6]);
    alternativeName = dec(f[7]);
    email = dec(f[8]);
    password = dec(f[9]);
  }

  /** One field a line, each base64 ("-" for null). */
  public String encodeToString()
  {
    return enc(alias) + "\n" + enc(subjectDn) + "\n" + enc(issuerDn) + "\n" + notBefore.getTime() + "\n" +
      notAfter.getTime() + "\n" + keySize + "\n" + purpose.name() + "\n" + enc(alternativeName) + "\n" +
      enc(email) + "\n" + enc(password);
  }

  public String toString() { return encodeToString(); }

  public String getAlias() { return alias; }
  public String getSubjectDn() { return subjectDn; }
  public String getIssuerDn() { return issuerDn; }
  public Date getNotBefore() { return notBefore; }
  public Date getNotAfter() { return notAfter; }
  public int getKeySize() { return keySize; }
  public KeyPurpose getPurpose() { return purpose; }
  public String getAlternativeName() { return alternativeName; }
  public String getEmail() { return email; }
  public String getPassword() { return password; }

  private static String enc(String s) { return s == null ? "-" : Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
  private static String dec(String s) { return s.equals("-") ? null : new String(Base64.getDecoder().decode(s), java.nio.charset.StandardCharsets.UTF_8); }

  private final String alias;
  private final String subjectDn;
  private final String issuerDn;
  private final Date notBefore;
  private final Date notAfter;
  private final int keySize;
  private final KeyPurpose purpose;
  private final String alternativeName;
  private final String email;
  private final String password;
}
