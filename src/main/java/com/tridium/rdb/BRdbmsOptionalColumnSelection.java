package com.tridium.rdb;

import javax.baja.naming.SlotPath;
import javax.baja.rdb.history.BRdbmsColumnSelection;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * A column selection that may be left unspecified; unspecified defaults to true, so a new instance
 * shows the "none" text until a column is chosen.
 */
public class BRdbmsOptionalColumnSelection
  extends BRdbmsColumnSelection
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property unspecified = newProperty(0, true, null);
  /**
   * When true, the chosen column is ignored for display.
   */
  public boolean getUnspecified() { return getBoolean(unspecified); }
  public void setUnspecified(boolean v) { setBoolean(unspecified, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** Get the Type for this class. */
  public Type getType() { return TYPE; }

  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BRdbmsOptionalColumnSelection.class);


  /**
   * Get the display string for this object.  If the property "unspecified"
   * is true, the "flag.none" lexicon text is returned.  Otherwise, the
   * unescaped tag of the "column" property.
   */
  public String toString(Context cx)
  {
    if (getUnspecified()) return unspecifiedTxt.getText(cx);
    // Column tags are slot-escaped names, so they are unescaped to show the real column name.
    return SlotPath.unescape(getColumn().getTag());
  }

  /**
   * Two selections are equivalent when their column ranges, selected columns and unspecified
   * flags match.
   */
  public boolean equivalent(Object obj)
  {
    if (obj instanceof BRdbmsOptionalColumnSelection)
      return getColumn().equals( ((BRdbmsOptionalColumnSelection)obj).getColumn() )
        && getUnspecified() == ((BRdbmsOptionalColumnSelection)obj).getUnspecified();
    else
      return false;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final LexiconText unspecifiedTxt = LexiconText.make("baja","flag.none");

}
