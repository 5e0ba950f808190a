package com.tridium.orion.priv.query;

import com.tridium.data.BDataTable;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionSession;

import javax.baja.collection.BITable;
import javax.baja.naming.SlotPath;
import javax.baja.query.BQuery;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;

/**
 * TableModel is a JSql structure representing a query.
 * It generally represents one table.
 */
public class QueryTableModel
{
  private BQuery query;
  
  public QueryTableModel( OrionSession s, BQuery query )
  {
    this.query = query;
    load( s );
  }
  
  /**
   * Columns and rows are copied out before the cursor closes, so later reads never touch the
   * session.
   */
  protected void load( OrionSession s )
  {
    OrionCursor oc = null;
    try
    {
      oc = s.select( query );
      cols = oc.getOrionType( ).getPersistentProperties( );
      rows = oc.toArray( );
    }
    finally
    {
      if( oc != null ) oc.close( );
    }
  }
  
  /** get the object of the given row */
  public Object getSubject( int row ) { return rows[row]; }
  
  /** get the Table columns */
  public int getColumnCount( ) { return cols.length; }
  
  /** get the Table column names */
  public String getColumnName( int index ) { return cols[index].getName(); }

  /** get the number of items in the query result */
  public int getRowCount( ) { return rows.length; }
  
  /** get the value in the query result found at col/row */
  public Object getValueAt( int row, int col )
  {
    // Values are read through the persistent property list, so column c of every row matches
    // column c of the header.
    BIOrionObject obj = rows[ row ];
    return obj.get( cols[col] );
  }
  
  public BITable<?> export( )
  {
    int colCount = getColumnCount( );
    int rowCount = getRowCount( );
    
    BDataTable t = new BDataTable( );
    for( int c = 0; c < colCount; c++ )
    {
      String displayName = getColumnName( c );
      // The column name is escaped for use as a slot name, while the raw name stays as the display
      // name.
      String name = SlotPath.escape( displayName );
      // Column type comes from the data value of the property type's default instance, matching
      // what each cell stores after toDataValue.
      t.addColumn( name, displayName,
        cols[c].getType( ).getInstance().toDataValue( ).getType(),
        0, BFacets.NULL );
    }
    
    t.startRows( );
    for( int r = 0; r < rowCount; r++ )
    {
      t.startRow( );
      for( int c = 0; c < colCount; c++ )
      {
        // Every persistent property value must be a BSimple; a complex value here fails the cast.
        BSimple v = (BSimple)getValueAt( r, c );
        t.set( v.toDataValue( ), BFacets.NULL );
      }
      t.endRow( );
    }
    
    t.endRows( );
    return (BITable)t;
  }
  
  /**
   * Empty arrays keep the counts at zero rather than null before load runs.
   */
  private Property[] cols = new Property[0];
  private BIOrionObject[] rows = new BIOrionObject[0];

}
