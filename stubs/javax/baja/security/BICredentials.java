// Stand-in for the framework's security API (javax.baja.security): credentials a client logs on with.
// Credentials encode to bytes (for a saved credentials file) as their properties' string forms, one
// "name=value" a line; the stand-in's passwords keep plain text, so there is no key ring to apply.
package javax.baja.security;

import java.nio.charset.StandardCharsets;

import javax.baja.sys.BComplex;
import javax.baja.sys.BInterface;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BICredentials
  extends BInterface
{
  String getUsername();

  /** The credentials as bytes, encoded in the context's key. */
  default byte[] encodeCredentials(PasswordEncodingContext cx) throws Exception
  {
    StringBuilder s = new StringBuilder();
    BComplex c = (BComplex)this;
    for (Property p : c.getPropertiesArray())
      if (c.get(p) instanceof BSimple)
        s.append(p.getName()).append('=').append(((BSimple)c.get(p)).encodeToString().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
    return s.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** New credentials of this kind decoded from encodeCredentials' bytes. */
  default BICredentials decodeCredentials(byte[] data, PasswordEncodingContext cx) throws Exception
  {
    BComplex c = (BComplex)((BValue)this).newCopy();
    for (String line : new String(data, StandardCharsets.UTF_8).split("\n"))
    {
      int eq = line.indexOf('=');
      if (eq < 0 || c.getProperty(line.substring(0, eq)) == null) continue;
      Property p = c.getProperty(line.substring(0, eq));
      String v = unescape(line.substring(eq + 1));
      c.set(p, (BValue)((BSimple)c.get(p)).decodeFromString(v));
    }
    return (BICredentials)c;
  }

  /** The text of an encoded value: a backslash then "n" is a newline, a backslash then any other character is that character. */
  private static String unescape(String s)
  {
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) { c = s.charAt(++i); if (c == 'n') c = '\n'; }
      b.append(c);
    }
    return b.toString();
  }

  Type TYPE = Sys.loadType(BICredentials.class);
}
