/*
 * Keeps one registered instance of each of the four VACM table components in static fields, so
 * static lookup code can reach them without a component reference. setTableComponent stores a
 * table according to its runtime class, and getTableComponent hands it back by enum key. A table
 * kind that has not been registered reads as null. The fields are shared across the whole process,
 * so a later registration of the same table kind replaces the earlier one.
 */
package com.tridium.nSnmp.version3.vacm;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;

/**
 * SnmpVACMTablesFactory factory class. 
 * 
 *
 */
public class SnmpVACMTablesFactory
{
  /**
   * One constant per table kind. Each constant maps to its own static field in getTableComponent.
   */
  public enum VACMTableTypes
  {
    BVacmContext,
    BVacmAccess,
    BVacmGroup,
    BVacmViewTree,
  };

  private static BVacmContextTable vacmContextTable = null;
  private static BVacmAccessTable vacmAccessTable = null;
  private static BVacmGroupTable vacmGroupTable = null;
  private static BVacmViewTreeTable vacmViewTreeTable = null;
  
  /**
   * Returns the table component registered for the given type, or null.
   */
  public static BComponent getTableComponent(VACMTableTypes tableType)
  {
    BComponent tableComponent = null;

    // Each case returns directly, so the trailing return is reached only through the default
    // branch, which yields null.
    switch(tableType)
    {
      case BVacmContext:
        tableComponent = getVacmContextTable();
        return tableComponent;

      case BVacmAccess:
        tableComponent = getVacmAccessTable();
        return tableComponent;

      case BVacmGroup:
        tableComponent = getVacmGroupTable();
        return tableComponent;

      case BVacmViewTree:
        tableComponent = getVacmViewTreeTable();
        return tableComponent;

      default:
        break;
    }

    return tableComponent;
  }

  //////////////////////////////
  // Private methods.
  //////////////////////////////
  
  private static BVacmContextTable getVacmContextTable()
  {
    return vacmContextTable;
  }

  private static void setVacmContextTable(BVacmContextTable vacmContextTable)
  {
    SnmpVACMTablesFactory.vacmContextTable = vacmContextTable;
  }
  
  private static BVacmAccessTable getVacmAccessTable()
  {
    return vacmAccessTable;
  }

  private static void setVacmAccessTable(BVacmAccessTable vacmAccessTable)
  {
    SnmpVACMTablesFactory.vacmAccessTable = vacmAccessTable;
  }

  private static BVacmGroupTable getVacmGroupTable()
  {
    return vacmGroupTable;
  }

  private static void setVacmGroupTable(BVacmGroupTable vacmGroupTable)
  {
    SnmpVACMTablesFactory.vacmGroupTable = vacmGroupTable;
  }

  private static BVacmViewTreeTable getVacmViewTreeTable()
  {
    return vacmViewTreeTable;
  }

  private static void setVacmViewTreeTable(BVacmViewTreeTable vacmViewTreeTable)
  {
    SnmpVACMTablesFactory.vacmViewTreeTable = vacmViewTreeTable;
  }
  
  /**
   * Sets the table to the corresponding structure.
   */
public static void setTableComponent(BValue table) {
    // Dispatches on the runtime type of the value. A value of any other type is ignored without
    // error, and a null fails every instanceof test, so it changes nothing.
    if (table instanceof BVacmContextTable) {
      setVacmContextTable((BVacmContextTable)table);
    }
    else if(table instanceof BVacmAccessTable) {
      setVacmAccessTable((BVacmAccessTable)table);
    }
    else if (table instanceof BVacmGroupTable) {
      setVacmGroupTable((BVacmGroupTable)table);
    }
    else if (table instanceof BVacmViewTreeTable) {
      setVacmViewTreeTable((BVacmViewTreeTable)table);
    }
  }

}
