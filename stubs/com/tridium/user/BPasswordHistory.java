// Stand-in for the station's user framework (com.tridium.user.BPasswordHistory): the earlier
// passwords of users, newest first, each kept as a salted SHA-256 digest with its user name.
// Text form: "user:salt:digest" entries separated by ";".
package com.tridium.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.baja.security.BPassword;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPasswordHistory extends BSimple
{
  public static final BPasswordHistory DEFAULT = new BPasswordHistory(new ArrayList<>());

  private BPasswordHistory(List<String[]> entries) { this.entries = entries; }

  /** Whether the password is one of the user's last historyLength passwords. */
  public boolean contains(String username, BPassword password, int historyLength)
  {
    int seen = 0;
    for (String[] e : entries)
    {
      if (!e[0].equals(username == null ? "" : username)) continue;
      if (seen++ >= historyLength) break;
      if (digest(e[1], password.getValue()).equals(e[2])) return true;
    }
    return false;
  }

  /** The history with the password added as the user's newest. */
  public BPasswordHistory add(String username, BPassword password)
  {
    byte[] salt = new byte[12];
    new SecureRandom().nextBytes(salt);
    String s = Base64.getEncoder().encodeToString(salt);
    List<String[]> list = new ArrayList<>();
    list.add(new String[] { username == null ? "" : username, s, digest(s, password.getValue()) });
    list.addAll(entries);
    return new BPasswordHistory(list);
  }

  private static String digest(String salt, String password)
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(salt.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    }
    catch (java.security.NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public String encodeToString()
  {
    StringBuilder b = new StringBuilder();
    for (String[] e : entries) { if (b.length() > 0) b.append(';'); b.append(String.join(":", e)); }
    return b.toString();
  }

  public BObject decodeFromString(String s)
  {
    List<String[]> list = new ArrayList<>();
    if (!s.isEmpty()) for (String e : s.split(";")) list.add(e.split(":", 3));
    return new BPasswordHistory(list);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPasswordHistory.class);

  private final List<String[]> entries;
}
