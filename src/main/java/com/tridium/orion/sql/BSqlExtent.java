package com.tridium.orion.sql;

import com.tridium.orion.OrionType;

import javax.baja.query.BSingleExtent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A BSqlExtent defines the source table(s) for an <kbd>SELECT ... FROM</kbd>  query.
 * Consider <kbd>select(...).from(${singleTypeExtent})</kbd>:<p>
 *
 *  that would generate:
 *  <ul><kbd>SELECT * FROM table1</kbd></ul>
 *
 * <p>
 *
 * Now consider <kbd>select(...).
 from(${singletTypeExtent}.and(${singletTypeExtent}.type))</kbd>
 *
 * That would generate:
 *  <ul><kbd>SELECT * FROM table1, table2</kbd></ul>
 *
 *  However, each of these selects would result in a cartesian product. That is, each
 *  row in table1 is matched with every row in table2. To limit that to just rows
 *  that match by some pattern the convention is to write:
 *  <ul><kbd>
 * SELECT * FROM table1, table2 WHERE table1.field1 = table2.field2
 *  </kbd></ul>
 *
 *  This class is used to provide the extent alias for qualifying field names.
 *
 * @see com.tridium.orion.sql.BSqlField
 *
 */
public final class BSqlExtent
  extends BSingleExtent
{

////////////////////////////////////////////////////////////////
// Property - extentAlias
////////////////////////////////////////////////////////////////

  /**
   * This string is an alias for the extent that's intended to facilitate natural
   * SQL queries like <kbd>select * from table as t where t.field = 1</kbd>.
   *
   * If the alias is the empty string, no alias is used.
   *
   * @return the alias used by Sql queries.
   */
  public String getExtentAlias() {
    // The empty string means the extent is unaliased. In that case fields are qualified by table
    // name.
    return getString(extentAlias);
  }

  /**
   * Set the alias.
   *
   * @param v is the extent alias.
   */
  public void setExtentAlias(String v) { setString(extentAlias,v,null); }

  /** Slot for the <i>extentAlias</i> property.
   * @see #getExtentAlias
   * @see #setExtentAlias
   */
  public static final Property extentAlias = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlExtent.class);

////////////////////////////////////////////////////////////////
// BSqlExtent
////////////////////////////////////////////////////////////////

  public BSqlExtent(OrionType baseExtentType) {
   // The extent is stored by type spec, so it can be resolved again later by the type name.
   this(baseExtentType.getTypeSpec());
  }
  public BSqlExtent(BTypeSpec baseExtent) {
    super(baseExtent);
  }

  /**
   * No-arg constructor for deserialization
   */
  public BSqlExtent() { }

  /**
   * Set the extent alias; a null alias is stored as the empty string.
   */
  public BSqlExtent alias(String alias) {
    // A null alias is normalized to "", so this path never stores null. isExtentAliased can then
    // compare with "" directly.
    if (alias == null)
      setExtentAlias("");
    else
      setExtentAlias(alias);
    return this;
  }

  public boolean isExtentAliased() {
    // Any non-empty string counts as an alias, including one made only of spaces.
    return !getExtentAlias().equals("");
  }

}

////////////////////////////////////////////////////////////////
// End BSqlExtent
////////////////////////////////////////////////////////////////
