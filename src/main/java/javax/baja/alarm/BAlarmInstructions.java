/*
 * Holds an ordered list of instruction formats, built either from an array or by splitting an
 * escaped string. The constructor is private and `make` returns the shared NULL for an empty list,
 * so every empty value is that one instance. encodeToString reverses make(String), and equality
 * and hashing both compare that encoded form.
 */
package javax.baja.alarm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BAlarmInstructions is the list of instructions shown with an alarm, each a
 * format on the alarm's source.  Its string form is the formats separated by
 * ';' (a ';' or '\' in a format is escaped with '\').
 */
public final class BAlarmInstructions
  extends BSimple
{
  public static final BAlarmInstructions NULL = new BAlarmInstructions(new BFormat[0]);
  public static final BAlarmInstructions DEFAULT = NULL;

  public static BAlarmInstructions make(BFormat[] instructions)
  {
    // Cloning means later changes to the caller's array do not reach this value.
    return instructions.length == 0 ? NULL : new BAlarmInstructions(instructions.clone());
  }

  /** The instructions of their string form. */
  public static BAlarmInstructions make(String s)
  {
    List<BFormat> list = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // A backslash takes the next character as plain text; a backslash at the very end has
      // nothing after it, so it is kept as itself.
      if (c == '\\' && i + 1 < s.length()) cur.append(s.charAt(++i));
      else if (c == ';') { list.add(BFormat.make(cur.toString())); cur.setLength(0); }
      else cur.append(c);
    }
    // The last piece is added only if it has text or a ';' came before it: "" gives NULL, while
    // "a;" gives two formats, the second empty.
    if (cur.length() > 0 || !list.isEmpty()) list.add(BFormat.make(cur.toString()));
    return make(list.toArray(new BFormat[0]));
  }

  private BAlarmInstructions(BFormat[] instructions) { this.instructions = instructions; }

  public int size() { return instructions.length; }
  public BFormat get(int index) { return instructions[index]; }
  public boolean isNull() { return instructions.length == 0; }

  public boolean equals(Object o) { return o instanceof BAlarmInstructions && encodeToString().equals(((BAlarmInstructions)o).encodeToString()); }
  public int hashCode() { return encodeToString().hashCode(); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < instructions.length; i++)
    {
      if (i > 0) s.append(';');
      // Backslashes are doubled before ';' is escaped; the other order would double the escape's
      // own backslash. For example, "a;b" becomes "a\;b".
      s.append(instructions[i].encodeToString().replace("\\", "\\\\").replace(";", "\\;"));
    }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException { return make(s); }

  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmInstructions.class);

  private final BFormat[] instructions;
}
