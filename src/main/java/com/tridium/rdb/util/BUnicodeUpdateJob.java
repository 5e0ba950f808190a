package com.tridium.rdb.util;

import com.tridium.rdb.jdbc.trans.BSqlType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract implementation of a job for use in updating a database as part
 * of the Unicode Updaters framework.  Unicode updates will update the 
 * tables in a database so the individual entries that are VARCHAR columns
 * are converted to NVARCHAR columns.  This conversion allows the column to use the 
 * entire Unicode character set.
 *   
 */
public abstract class BUnicodeUpdateJob
  extends BRdbmsUpdateJob
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUnicodeUpdateJob.class);

/*+ ------------ END BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  //
  // Constructors
  //
  /**
   * The zero-arg constructor.  This constructor is used in rare cases where this
   * job will not operate within the context of an updater.
   */
  public BUnicodeUpdateJob()
  {    
  }  

  /**
   * The default constructor.
   */
  public BUnicodeUpdateJob(BRdbmsUpdater updater)
  {
    super(updater);
  }  

  //////////////////////////////////////////////////////////////////////
  //
  // implementation
  //
  //////////////////////////////////////////////////////////////////////
  
	/**
   * Update the given table.
   * 
   * @param tableName
   * @throws SQLException
   */
	protected void updateTable(String tableName) throws SQLException
  {
		log().message("Updating table " + tableName);
		
		// maintain a mapping of index names to column names
		Map<String, String> indexToColumnMap = new HashMap<String, String>();

		log().message("Dropping indexes on columns");

		// drop the indexes on the given tables - will be reconstructed later
		ResultSet rs = metadata.getIndexInfo(null, null, tableName, false, false);
		try
		{
			while (rs.next()) 
      {
				// get the index name
				String indexName = rs.getString("INDEX_NAME");

				// ensure the index begins with our prefix, which it should
				if ( (indexName != null) && (indexName.startsWith("IDX_")) ) 
        {
					// note the column on which this index applies and drop the index
					indexToColumnMap.put(indexName, rs.getString("COLUMN_NAME"));
					String sql = dialect.makeDropIndexSql(indexName, tableName);
					statement.execute(sql);

					log().message("Dropped index " + indexName + " on table " + tableName);
				}
			}
		}
		finally
		{
			rs.close();
		}
		log().message("Indexes on table " + tableName + " dropped");
		log().message("Updating VARCHAR columns to Unicode");
		
		// alter the columns in the table
		rs = metadata.getColumns(null, null, tableName, null);
		try
		{
			while (rs.next()) 
      {
				String columnName = rs.getString("COLUMN_NAME");
				String columnType = rs.getString("TYPE_NAME").toUpperCase();
				int columnWidth = rs.getInt("COLUMN_SIZE");
			
				// only update VARCHAR data
				if (columnType.startsWith("VARCHAR")) 
        {
					// The reported column size is passed on unchanged, so the new NVARCHAR column has
					// the same declared width.
					String sql = dialect.makeAlterColumnTypeSql(
						tableName, columnName, BSqlType.sqlNVarchar, columnWidth);
					statement.execute(sql);
				}
			}
		}
		finally
		{
			rs.close();
		}
		log().message("Columns updated");
		log().message("Reconstructing indexes on " + tableName);

		// reconstruct the indexes
		Iterator<String> it = indexToColumnMap.keySet().iterator();
		while (it.hasNext()) 
    {
			// get the index name
			String indexName = it.next().toString();

			// get the column on which the index applies
			String columnName = indexToColumnMap.get(indexName).toString();
			// The rebuilt index always covers one column and is built as plain SQL, not through
			// the dialect.
			String sql = "CREATE INDEX " + indexName + " ON " + tableName + "(" + columnName + ")";
			statement.execute(sql);

			log().message("Index " + indexName + " created on " + tableName + "." + columnName);
		}

		log().message("Indexes reconstructed");
		
		log().success("Updates to table " + tableName + " complete");
	}
}
