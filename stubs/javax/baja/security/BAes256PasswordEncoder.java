// Stand-in for the framework's security (javax.baja.security): the encoder of passwords kept with
// the station's own key.
package javax.baja.security;

public class BAes256PasswordEncoder extends BAbstractPasswordEncoder
{
  /** The name of this encoding. */
  public static final String ENCODING_TYPE = "aes256";

}
