package com.tridium.orion.util;

import com.tridium.orion.BOrionObject;
import com.tridium.orion.Index;
import com.tridium.orion.OrionType;

import javax.baja.rdb.ddl.BClustered;
import javax.baja.sys.BDate;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a BOrionDate in an ORION database.
 */
public abstract class BOrionDate extends BOrionObject
{
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code id} property.
   * @see #getId
   * @see #setId
   */
  public static final Property id = newProperty(0, 0, BFacets.make(BOrionDate.ID_KEY, BFacets.make("clustered", false)));

  /**
   * Get the {@code id} property.
   * @see #id
   */
  public int getId() { return getInt(id); }

  /**
   * Set the {@code id} property.
   * @see #id
   */
  public void setId(int v) { setInt(id, v, null); }

  /**
   * Slot for the {@code datestamp} property.
   * @see #getDatestamp
   * @see #setDatestamp
   */
  public static final Property datestamp = newProperty(0, BDate.NULL, null);

  /**
   * Get the {@code datestamp} property.
   * @see #datestamp
   */
  public BDate getDatestamp() { return (BDate)get(datestamp); }

  /**
   * Set the {@code datestamp} property.
   * @see #datestamp
   */
  public void setDatestamp(BDate v) { set(datestamp, v, null); }

  /**
   * Slot for the {@code year} property.
   * @see #getYear
   * @see #setYear
   */
  public static final Property year = newProperty(0, 0, null);

  /**
   * Get the {@code year} property.
   * @see #year
   */
  public int getYear() { return getInt(year); }

  /**
   * Set the {@code year} property.
   * @see #year
   */
  public void setYear(int v) { setInt(year, v, null); }

  /**
   * Slot for the {@code month} property.
   * @see #getMonth
   * @see #setMonth
   */
  public static final Property month = newProperty(0, 0, null);

  /**
   * Get the {@code month} property.
   * @see #month
   */
  public int getMonth() { return getInt(month); }

  /**
   * Set the {@code month} property.
   * @see #month
   */
  public void setMonth(int v) { setInt(month, v, null); }

  /**
   * Slot for the {@code day} property.
   * @see #getDay
   * @see #setDay
   */
  public static final Property day = newProperty(0, 0, null);

  /**
   * Get the {@code day} property.
   * @see #day
   */
  public int getDay() { return getInt(day); }

  /**
   * Set the {@code day} property.
   * @see #day
   */
  public void setDay(int v) { setInt(day, v, null); }

////////////////////////////////////////////////////////////////
// Indexes
////////////////////////////////////////////////////////////////

  public Index[] getIndexes() { return INDEXES; }

  /**
   * The index covers datestamp, year, month and day in that order, so lookups that filter on
   * datestamp first can use it. The boolean array of length four is all false, one entry for each
   * column.
   */
  private static final Index[] INDEXES =
  {
    new Index("DatestampIdx", true, BClustered.clustered, new Property[]{ BOrionDate.datestamp, BOrionDate.year, BOrionDate.month, BOrionDate.day }, new boolean[4]),
  };

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BOrionDate() {}

  /**
   * Every stored field is taken from the given date, so a null date throws a NullPointerException
   * once the datestamp has been set.
   */
  public BOrionDate(BDate date)
  {
    // Datestamp is set first, and year, month and day are then copied from the same date, so the
    // split fields always match it when this constructor is used.
    setDatestamp(date);
    setYear(date.getYear());
    // The month is stored as a number from getMonthOfYear rather than as the month object; for
    // example, March is stored as the integer that call returns for March.
    setMonth(date.getMonth().getMonthOfYear());
    setDay(date.getDay());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return getTypeFromSpace(TYPE); }
  /**
   * TYPE must stay declared before ORION_TYPE, which casts it during static initialization.
   */
  public static final Type TYPE = Sys.loadType(BOrionDate.class);
  public static final OrionType ORION_TYPE = (OrionType)BOrionDate.TYPE;
}
