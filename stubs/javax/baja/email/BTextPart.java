// Stand-in for the email module (javax.baja.email): the plain text body of an email.
package javax.baja.email;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BTextPart
  extends BSimple
{
  /** A plain text part holding the text. */
  public BTextPart(String text) { this("", text); }

  /** A text part of the given subtype ("" for plain) holding the text. */
  public BTextPart(String subtype, String text)
  {
    this.subtype = subtype;
    this.text = text;
  }

  public String toString() { return text; }

  public String encodeToString() { return text; }
  public BObject decodeFromString(String s) { return new BTextPart(subtype, s); }

  private final String subtype;
  private final String text;

  public static final BTextPart DEFAULT = new BTextPart("", "");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextPart.class);
}
