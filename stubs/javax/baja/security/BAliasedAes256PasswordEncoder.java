// Stand-in for the framework's security (javax.baja.security): the encoder of passwords kept with
// a named key of the station's key store.
package javax.baja.security;

public class BAliasedAes256PasswordEncoder extends BAes256PasswordEncoder
{
  /** The name of this encoding. */
  public static final String ENCODING_TYPE = "aes256alias";

  public BAliasedAes256PasswordEncoder(String keyAlias) { this.keyAlias = keyAlias; }

  public String getKeyAlias() { return keyAlias; }

  private final String keyAlias;
}
