// Stand-in for the framework core (javax.baja.sys): slot flag bits.
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY          = 0x0001;
  public static final int TRANSIENT         = 0x0002;
  public static final int HIDDEN            = 0x0004;
  public static final int SUMMARY           = 0x0008;
  public static final int ASYNC             = 0x0010;
  public static final int NO_RUN            = 0x0020;
  public static final int DEFAULT_ON_CLONE  = 0x0040;
  public static final int CONFIRM_REQUIRED  = 0x0080;
  public static final int OPERATOR          = 0x0100;
  public static final int EXECUTE_ON_CHANGE = 0x0200;
  public static final int FAN_IN            = 0x0400;
  public static final int NO_AUDIT          = 0x0800;
  public static final int COMPOSITE         = 0x1000;
  public static final int REMOVE_ON_CLONE   = 0x2000;
  public static final int METADATA          = 0x4000;
  public static final int LINK_TARGET       = 0x8000;
  public static final int NON_CRITICAL      = 0x10000;
  public static final int USER_DEFINED_1    = 0x20000;
  public static final int USER_DEFINED_4    = 0x100000;

  private static final String LETTERS = "rthsandcoxfApRmLN";

  /** The flags as text: one letter a flag (r readonly, t transient, h hidden, s summary, ...). */
  public static String encodeToString(int flags)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < LETTERS.length(); i++) if ((flags & (1 << i)) != 0) b.append(LETTERS.charAt(i));
    return b.toString();
  }

  public static boolean isOperator(BComplex c, Slot s)  { return (c.getFlags(s) & OPERATOR) != 0; }
  public static boolean isUserDefined1(BComplex c, Slot s) { return (c.getFlags(s) & USER_DEFINED_1) != 0; }
  public static boolean isUserDefined4(BComplex c, Slot s) { return (c.getFlags(s) & USER_DEFINED_4) != 0; }

  /** The flags as text for people (the names of the set flags, by commas). */
  public static String toDisplayString(int flags, Context cx)
  {
    StringBuilder b = new StringBuilder();
    for (java.lang.reflect.Field f : Flags.class.getFields())
      try { if (f.getType() == int.class && (flags & f.getInt(null)) != 0) b.append(b.length() == 0 ? "" : ",").append(f.getName()); }
      catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    return b.toString();
  }

  /** The flags of their encodeToString form. */
  public static int decodeFromString(String s)
  {
    int flags = 0;
    if (s.isEmpty()) return 0;
    if (Character.isDigit(s.charAt(0)) || s.startsWith("0x")) return Integer.decode(s);
    // Only numbers ("0x41", "65") or flag names split by '|' or ',' are read here, not the letters
    // encodeToString writes, so "rh" decodes to 0 in this stub, unlike the framework's Flags,
    // whose decode reads back its own encoded letters.
    for (String name : s.split("[|,]"))
      for (java.lang.reflect.Field f : Flags.class.getFields())
        if (f.getType() == int.class && f.getName().replace("_", "").equalsIgnoreCase(name.trim().replace("_", "")))
          try { flags |= f.getInt(null); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    return flags;
  }

  /** True when a link writes the slot of the component (or the slot carries the linkTarget flag). */
  public static boolean isLinkTarget(BComplex c, Slot s)
  {
    if ((c.getFlags(s) & LINK_TARGET) != 0) return true;
    return c instanceof BComponent && ((BComponent)c).isLinkTarget(s);
  }

  /** One flag: its name and bit. */
  public static final class Flag
  {
    Flag(String name, int mask) { this.name = name; this.mask = mask; }
    public String getName() { return name; }
    public int getMask() { return mask; }
    private final String name;
    private final int mask;
  }

  /** The flag of the name (as "summary", "operator", "readonly"; case and '_' ignored); null when none. */
  public static Flag getByName(String name)
  {
    for (java.lang.reflect.Field f : Flags.class.getFields())
      if (f.getType() == int.class && f.getName().replace("_", "").equalsIgnoreCase(name.replace("_", "")))
        try { return new Flag(name, f.getInt(null)); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    return null;
  }

  public static boolean isReadonly(BComplex c, Slot s)  { return (c.getFlags(s) & READONLY) != 0; }
  public static boolean isTransient(BComplex c, Slot s) { return (c.getFlags(s) & TRANSIENT) != 0; }
  public static boolean isHidden(BComplex c, Slot s)    { return (c.getFlags(s) & HIDDEN) != 0; }
  public static boolean isSummary(BComplex c, Slot s)   { return (c.getFlags(s) & SUMMARY) != 0; }
  public static boolean isMetadata(BComplex c, Slot s)  { return (c.getFlags(s) & METADATA) != 0; }
  public static boolean isNonCritical(BComplex c, Slot s) { return (c.getFlags(s) & NON_CRITICAL) != 0; }

  private Flags() {}
}
