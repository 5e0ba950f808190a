// Stand-in for the framework naming (javax.baja.naming): the path of slot names from the station root.
package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;

public class SlotPath
  implements OrdQuery
{
  public SlotPath(String[] names) { this.names = names.clone(); }

  /** The path of the names, in the scheme (the slot scheme's own is SCHEME). */
  public SlotPath(String scheme, String[] names) { this(names); }

  public static final String SCHEME = "slot";

  /** The path of the body in the scheme. */
  public SlotPath(String scheme, String body) { this(body); }

  /** A path body such as "/a/b" (absolute) or "a/b". */
  public SlotPath(String body)
  {
    List<String> list = new ArrayList<>();
    for (String n : body.split("/")) if (!n.isEmpty()) list.add(n);
    names = list.toArray(new String[0]);
    absolute = body.startsWith("/");
  }

  /** True when the path starts at the root ("/a/b"), false when it is relative ("a/b", "../a"). */
  public boolean isAbsolute() { return absolute; }

  /** The number of leading ".." names. */
  public int getBackupDepth()
  {
    int n = 0;
    while (n < names.length && names[n].equals("..")) n++;
    return n;
  }

  /** The path of the other one taken relative to this one. */
  public SlotPath merge(SlotPath other)
  {
    if (other.isAbsolute()) return other;
    List<String> list = new ArrayList<>(java.util.Arrays.asList(names));
    for (String n : other.names)
    {
      if (n.equals("..") && !list.isEmpty() && !list.get(list.size() - 1).equals("..")) list.remove(list.size() - 1);
      else list.add(n);
    }
    return makePath((absolute ? "/" : "") + String.join("/", list));
  }

  /** A path of this kind for the body. */
  protected SlotPath makePath(String body) { return new SlotPath(body); }

  private boolean absolute = true;

  public String[] getNames() { return names.clone(); }
  /** The path without its last name. */
  public SlotPath getParent() { return makePath((absolute ? "/" : "") + String.join("/", java.util.Arrays.asList(names).subList(0, Math.max(0, names.length - 1)))); }
  public int depth() { return names.length; }
  public String nameAt(int i) { return names[i]; }
  public String getBody() { return (absolute ? "/" : "") + String.join("/", names); }
  public String getScheme() { return "slot"; }
  public String toString() { return "slot:" + getBody(); }
  /** The path for people: the names unescaped, joined by '/'. */
  public String toDisplayString() { StringBuilder b = new StringBuilder(); for (String n : names) b.append('/').append(unescape(n)); return b.length() == 0 ? "/" : b.toString(); }

  /** Escapes the characters a slot name may not hold as $xx. */
  public static String escape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (Character.isLetterOrDigit(c) && c < 128 || c == '_' || (i > 0 && c == '-')) sb.append(c);
      else if (c < 256) sb.append('$').append(String.format("%02x", (int)c));
      else sb.append("$u").append(String.format("%04x", (int)c));
    }
    return sb.toString();
  }

  public static String unescape(String s)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '$' && i + 4 < s.length() + 0 && s.charAt(i + 1) == 'u' && i + 5 < s.length() + 1)
      {
        sb.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else if (c == '$' && i + 2 < s.length())
      {
        sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else sb.append(c);
    }
    return sb.toString();
  }

  /** A name of the characters escape keeps and its $xx (or $uxxxx) escapes, as escape makes them. */
  public static boolean isValidName(String s)
  {
    if (s == null || s.isEmpty()) return false;
    try { return escape(unescape(s)).equals(s); } catch (NumberFormatException | StringIndexOutOfBoundsException e) { return false; }
  }

  private final String[] names;
}
