/*
 * Describes one CCN table as a Baja component: numeric type and its text, instance, number, name,
 * block count, parent table and point count. The full constructor stores its arguments into these
 * properties. The copy constructor copies all eight from another entry, which BCcnTableList uses
 * to add fresh children.
 */
package com.tridium.ccn.components;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BCcnTableEntry class is a basic component that defines a BCcnTableEntry 
 */
public class BCcnTableEntry extends BComponent
{

////////////////////////////////////////////////////////////////
// tableType
////////////////////////////////////////////////////////////////
    
    public int getTableType() { return getInt(tableType); }

    /**
     * tableType and tableTypeString are set independently; nothing here derives one from the
     * other, so callers keep them consistent.
     */
    public void setTableType(int v) { setInt(tableType, v, null); }

    public static final Property tableType = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// tableTypeString
////////////////////////////////////////////////////////////////
    
    public String getTableTypeString() { return getString(tableTypeString); }

    public void setTableTypeString(String v) { setString(tableTypeString, v, null); }

    public static final Property tableTypeString = newProperty(0, "", null);


////////////////////////////////////////////////////////////////
// tableInstance
////////////////////////////////////////////////////////////////
    
    public int getTableInstance() { return getInt(tableInstance); }

    public void setTableInstance(int v) { setInt(tableInstance, v, null); }

    public static final Property tableInstance = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// tableNum
////////////////////////////////////////////////////////////////
    
    public int getTableNum() { return getInt(tableNum); }

    public void setTableNum(int v) { setInt(tableNum, v, null); }

    /**
     * Created with flag value 1, unlike most properties here, which use 0.
     */
    public static final Property tableNum = newProperty(1, 0, null);


////////////////////////////////////////////////////////////////
// tableName
////////////////////////////////////////////////////////////////
    
    public String getTableName() { return getString(tableName); }

    public void setTableName(String v) { setString(tableName, v, null); }

    /**
     * The "CcnTable" default applies only to the slot, since both constructors overwrite it and
     * the default constructor passes an empty string. BCcnTableList uses this name as the child's
     * slot name, so an entry whose name is already in the list is dropped.
     */
    public static final Property tableName = newProperty(1, "CcnTable", null);


////////////////////////////////////////////////////////////////
// blockCount
////////////////////////////////////////////////////////////////
    
    public int getBlockCount() { return getInt(blockCount); }

    public void setBlockCount(int v) { setInt(blockCount, v, null); }

    public static final Property blockCount = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// parentTable
////////////////////////////////////////////////////////////////
    
    public int getParentTable() { return getInt(parentTable); }

    public void setParentTable(int v) { setInt(parentTable, v, null); }

    /**
     * Plain int holding another table's number or zero; nothing here checks it.
     */
    public static final Property parentTable = newProperty(0, 0, null);

////////////////////////////////////////////////////////////////
// pointCount
////////////////////////////////////////////////////////////////

    public int getPointCount() { return getInt(pointCount); }

    public void setPointCount(int v) { setInt(pointCount, v, null); }

    /**
     * Copied through both constructors as given.
     */
    public static final Property pointCount = newProperty(0, 0, null);


////////////////////////////////////////////////////////////////
// Base Object Interface
////////////////////////////////////////////////////////////////
   
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCcnTableEntry.class);
   
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

   /**
    * Default constructor for a CCN Table Entry
    */
   public BCcnTableEntry()
   {
     // Delegates with zeros, empty strings and a null byte list, so a default entry ends up with
     // an empty name rather than "CcnTable".
     this(0, "", 0, 0, "", 0, 0, null, 0);
   }
   

   /**
    * Argument order is type, type text, instance, number, name, block count, parent table, byte
    * list, point count, which differs from the order of the setter calls below.
    */
   public BCcnTableEntry(int _type, String _typeString, int _instance, int _num, String _name, 
     int _blockCnt, int _parentTable, BCcnByteList _blkAR, int _pointCnt)
   {
     setTableType(_type);
     setTableInstance(_instance);
     setTableTypeString(_typeString);
     setTableName(_name);    
     setTableNum(_num);
     setBlockCount(_blockCnt);
     setParentTable(_parentTable);
     setPointCount(_pointCnt);
   }

   /**
    * Copies values rather than the component, so the new entry can be parented apart from the
    * source.
    */
   public BCcnTableEntry(BCcnTableEntry entry)
   {
      setTableType(entry.getTableType());
      setTableInstance(entry.getTableInstance());
      setTableTypeString(entry.getTableTypeString());
      setTableName(entry.getTableName());    
      setTableNum(entry.getTableNum());
      setBlockCount(entry.getBlockCount());
      setParentTable(entry.getParentTable());
      setPointCount(entry.getPointCount());
    }
}
