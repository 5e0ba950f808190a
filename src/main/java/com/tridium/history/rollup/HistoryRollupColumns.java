/*
 * Builds the column list for rollup tables, with one PropertyColumn per property of
 * BHistoryRollupRecord in that record's property order. Columns are kept both in an ordered list
 * for index access and in a name map for lookup, and the two must stay the same size.
 */
package com.tridium.history.rollup;

import com.tridium.history.collection.PropertyColumn;

import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BFacets;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;

/**
 * Columns of a history rollup table, built from the properties of BHistoryRollupRecord.
 *
 */
public class HistoryRollupColumns
    implements ColumnList
{
    /**
    * Get the default rollup columns.
    */
    public static HistoryRollupColumns getColumns()
    {
        // The empty record only supplies the property set, and these columns carry no facets.
        BHistoryRollupRecord rec = new BHistoryRollupRecord();
        Property[] props = rec.getPropertiesArray();
        HistoryRollupColumns columns = new HistoryRollupColumns(props.length);
        for (int i = 0; i < props.length; i++)
        {
            Property prop = props[i];
            columns.addColumn(new PropertyColumn(props[i], null, null));
        }
        return columns;
    }
    
    /**
    * Get the rollup columns for a table, taking the facets of its
    * value and timestamp columns.
    */
    public static HistoryRollupColumns getColumns(BITable<?> table)
    {
        BHistoryRollupRecord rec = new BHistoryRollupRecord();
        Property[] props = rec.getPropertiesArray();
        HistoryRollupColumns columns = new HistoryRollupColumns(props.length);
        ColumnList srcColumns = table.getColumns();
        // The source table may have no column named value or timestamp; then the matching rollup
        // columns get null facets.
        Column valCol = srcColumns.get("value");
        Column timeCol = srcColumns.get("timestamp");
        for (int i = 0; i < props.length; i++)
        {
            Property prop = props[i];
            BFacets facets = null;
            // Value facets go to avg, max, min and sum, which hold value-derived numbers; count
            // gets none, as does every other property not matched here.
            if(valCol != null && (prop.equals(BHistoryRollupRecord.avg) || prop.equals(BHistoryRollupRecord.max) || prop.equals(BHistoryRollupRecord.min) || prop.equals(BHistoryRollupRecord.sum)))
                facets = valCol.getFacets();
            else if(timeCol != null && (prop.equals(BHistoryRecord.timestamp) || prop.equals(BHistoryRollupRecord.endTimestamp)))
                facets = timeCol.getFacets();
            columns.addColumn(new PropertyColumn(prop, null, facets));
        }
        return columns;
    }   
    
    public HistoryRollupColumns(int initialCapacity)
    {
        list = new ArrayList<Column>(initialCapacity);
        table = new HashMap<String, Column>();
    }

    public void addColumn(Column column)
    {
        list.add(column);
        table.put(column.getName(), column);
        // A repeated name overwrites its map entry, leaving the map one short of the list, which
        // is how duplicates are caught.
        if (list.size() != table.size())
            throw new BajaRuntimeException("Duplicate column: " + column.getName());
    }

    // ColumnList

    public int size() { return list.size(); }

    public Column get(int index) { return list.get(index); }

    public Column get(String name) { return table.get(name); }

    /**
     * Scans the list by name and returns -1 when no column matches, while get(String) returns null
     * in that case.
     */
    public int indexOf(String name)
    {
        for (int i = 0, count = list.size(); i < count; i++)
            if (list.get(i).getName().equals(name))
                return i;
        return -1;
    }

    public Column[] list()
    {
        // Returns a new array, so changing it does not alter this list.
        return list.toArray(new Column[list.size()]);
    }

    private ArrayList<Column> list;
    private HashMap<String, Column>  table;
}
