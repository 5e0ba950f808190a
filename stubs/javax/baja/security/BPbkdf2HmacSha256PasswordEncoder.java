// Stand-in for the station's security framework (javax.baja.security): the name of the PBKDF2 hash
// encoding of stored passwords (the stand-in's BPassword keeps the text whatever the encoding).
package javax.baja.security;

public final class BPbkdf2HmacSha256PasswordEncoder
{
  public static final String ENCODING_TYPE = "pbkdf2hmacsha256";
  private BPbkdf2HmacSha256PasswordEncoder() {}
}
