package com.tridium.orion.sql;

import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.OrionType;

import javax.baja.query.expression.BFieldExpression;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BSqlField is a field expression that references a column of an
 * Orion table.  The table is identified by its extent type (BTypeSpec)
 * and the column by its property name.
 * <p>
 * When qualified it renders as <kbd>foo.parentName</kbd>, where <i>foo</i>
 * is the extent alias if one is set, otherwise the table name of the
 * extent type.
 *
 * @see BSqlExtent
 */
public final class BSqlField
  extends BFieldExpression
{

////////////////////////////////////////////////////////////////
// Property - extent
////////////////////////////////////////////////////////////////

  /**
   * Return the extent type for this field.
   * @return the extent type.
   */
  public BTypeSpec getExtent() { return (BTypeSpec)get(extent); }

  /**
   * Set the extent for this field.
   * @param v is the extent expressed as a type spec.
   */
  public void setExtent(BTypeSpec v) { set(extent,v,null); }

  /** Slot for the <i>extent</i> property.
   * @see #getExtent
   * @see #setExtent
   */
  public static final Property extent = newProperty(0, BTypeSpec.DEFAULT, null);

////////////////////////////////////////////////////////////////
// Property - extentAlias
////////////////////////////////////////////////////////////////

  /**
   * Return the extent alias.
   * Aliases are only used when qualifying a field with a table name.
   *
   * @return the alias
   * @see BSqlExtent
   */
  public String getExtentAlias() { return getString(extentAlias); }

  /**
   * Set the extent alias.
   * @param v is a string to be used for the (otherwise table) prefix for field names
   */
  public void setExtentAlias(String v) { setString(extentAlias,v,null); }

  /** Slot for the <i>extentAlias</i> property.
   * @see #getExtentAlias
   * @see #setExtentAlias
   */
  public static final Property extentAlias = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// Property - propertyName
////////////////////////////////////////////////////////////////

  /**
   * Return the property name.
   * All fields reference both a table name (Extent Type) and an actual field (Property).
   *
   * @return the name of the property.
   */
  public String getPropertyName() { return getString(propertyName); }

  /**
   * Set the name of the field.
   * @param v is the name of the field in the table.
   */
  public void setPropertyName(String v) { setString(propertyName,v,null); }

  /** Slot for the <i>propertyName</i> property.
   * @see #getPropertyName
   * @see #setPropertyName
   */
  public static final Property propertyName = newProperty(0, "", null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlField.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor for deserialization
   */
  public BSqlField() { }

  public BSqlField(BSqlExtent sqlExtent, String field) {
    // The base extent and the alias are read from sqlExtent once, here. Setting a new alias on
    // sqlExtent later does not change this field.
    setExtent(sqlExtent.getBaseExtent());
    setExtentAlias(sqlExtent.getExtentAlias());
    setPropertyName(field);
  }

  /**
   * Construct an <i>BSqlField</i> from a property and an extent.
   * @param sqlExtent is the extent that this field is to be part of.  Note that fields can be used to express joins.
   * @param prop is the column or field of <i>sqlExtent</i> whose value is being compared.
   */
  public BSqlField(BSqlExtent sqlExtent, Property prop) {
    this(sqlExtent, prop.getName());
  }

  /**
   * No alias is set, so the alias stays "" and getTableAlias uses the database table name of the
   * extent.
   */
  public BSqlField(BTypeSpec extent, String field) {
    setExtent(extent);
    setPropertyName(field);
  }

  /**
   * Construct an <i>BSqlField</i> from a field name and an extent type.
   * @param type is the extent type that this field is to be part of.  Note that fields can be used to express joins.
   * @param field is the column or field of <i>type</i> whose value is being compared.
   */
  public BSqlField(OrionType type, String field) {
    this(type.getTypeSpec(), field);
  }

  /**
   * Only the property name is kept. The Property itself is not retained.
   */
  public BSqlField(OrionType type, Property prop) { this(type.getTypeSpec(), prop.getName()); }

  public BSqlField alias(String alias) {
    // A null alias is stored as "", so getTableAlias and isExtentAliased never see null from this
    // path.
    if (alias == null)
      setExtentAlias("");
    else
      setExtentAlias(alias);
    return this;
  }

////////////////////////////////////////////////////////////////
// BSqlField
////////////////////////////////////////////////////////////////

  /**
   * Return the table alias for this field.
   * If no extent alias is set, the db is used to map the extent type
   * for this field to the actual table name in the database.
   *
   * @param db maps the type for this field to a table name.
   */
  public final String getTableAlias(BOrionDatabase db) {
    // An alias wins over the table name. With alias "t" the prefix is "t"; with alias "" the db
    // maps the extent type to its table name. Here the db is only consulted when there is no
    // alias.
    return getExtentAlias().equals("") ? db.getTableName(getExtentType()) : getExtentAlias();
  }

  /**
   * Get the extent type as a Type (not TypeSpec).
   * @return the type.
   */
  public final OrionType getExtentType() { return (OrionType)getExtent().getResolvedType(); }

  /**
   * Returns the bare column name. Use getAliasedField when a table-qualified name is needed.
   */
  public String getField() {
    return getPropertyName();
  }

  /**
   * Retrieve the field name as a qualified name e.g. <i>"myTable.myField"</i>.<p>
   * @param db maps the type for this field to a table name.
   * @return the qualified name.
   */
  public final String getAliasedField(BOrionDatabase db) {
    // For alias "t" and property "name", this gives "t.name".
    return getTableAlias(db) + "." + getPropertyName();
  }

  /**
   * Answers whether this field has an extent alias.
   * @return <i>false</i> if the extent alias is "".
   */
  public boolean isExtentAliased() {
    return !getExtentAlias().equals("");
  }

}

////////////////////////////////////////////////////////////////
// End BSqlField
////////////////////////////////////////////////////////////////
