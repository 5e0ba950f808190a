// Stand-in for the station's security framework (javax.baja.security): a password value.
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPassword
  extends BSimple
  implements javax.baja.io.BIContextEncodable, BIPasswordValidator
{
  public static final BPassword DEFAULT = new BPassword("");

  public static BPassword make(String text) { return text == null || text.isEmpty() ? DEFAULT : new BPassword(text); }
  /** The stand-in keeps the text whatever encoding is named. */
  public static BPassword make(String text, String encodingType) { return make(text); }
  public static BPassword make(char[] text) { return make(new String(text)); }
  public static BPassword make(char[] text, String encodingType) { return make(new String(text)); }
  /** A password of the clear text, encoded for the context (the stand-in keeps the text). */
  public static BPassword make(String text, javax.baja.sys.Context cx) { return make(text); }
  public static BPassword make(BAbstractPasswordEncoder encoder) { return make(encoder.getValue()); }

  /** The clear text. */
  public String getValue() { return text; }
  public boolean isDefault() { return text.isEmpty(); }
  /** The characters of the password. */
  public com.tridium.nre.security.SecretChars getSecretChars() { return new com.tridium.nre.security.SecretChars(text.toCharArray()); }
  /** The encoder that keeps this password. */
  public BAbstractPasswordEncoder getPasswordEncoder()
  {
    BAbstractPasswordEncoder e = new BAes256PasswordEncoder();
    try { e.encode(text); } catch (Exception x) { throw new javax.baja.sys.BajaRuntimeException(x); }
    return e;
  }

  private BPassword(String text) { this.text = text; }

  /** True when the text is this password. */
  public boolean validate(BPassword candidate) { return candidate != null && validate(candidate.text); }
  public boolean validate(String candidate) { return !text.isEmpty() && text.equals(candidate); }

  public String encodeToString() { return text; }
  public BObject decodeFromString(String s) { return make(s); }
  /** The text for the reader of the context (the stand-in keeps the text whatever the context). */
  public String encodeToString(javax.baja.sys.Context cx) { return encodeToString(); }
  public BObject decodeFromString(String s, javax.baja.sys.Context cx) { return decodeFromString(s); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPassword.class);

  private final String text;
}
