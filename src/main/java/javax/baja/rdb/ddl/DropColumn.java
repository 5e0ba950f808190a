/*
 * Builds an ALTER TABLE DROP COLUMN statement for one table and column, but first checks that the
 * dialect supports dropping columns.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;
import javax.baja.sys.BajaRuntimeException;

public class DropColumn implements DdlCommand
{
  
  /**
   * Create a command to drop a column.
   */
  public DropColumn(String tableName, String columnName)
  {
    this.tableName = tableName;
    this.columnName = columnName;
  }
  
  /**
   * @return the DDL to drop the column.
   */
  public String getDdl(RdbmsContext context)
  {
    RdbmsDialect dialect = (RdbmsDialect)context;
    
    // The context must be an RdbmsDialect or the cast fails; a dialect without column drops gets a
    // runtime exception instead of SQL.
    if (!dialect.supportsDropColumn())
      throw new BajaRuntimeException(dialect.getClass().getName()+" does not support ALTER TABLE DROP COLUMN" );
    
    // Names are appended as given, unquoted: table T and column C give "ALTER TABLE T DROP COLUMN
    // C".
    StringBuilder buf = new StringBuilder();
    buf.append("ALTER TABLE ");
    buf.append(tableName).append(" DROP COLUMN ").append(columnName);
    
    return buf.toString();
  }
  
  /**
   * @return the table name. 
   */
  public String getTableName()
  {
    return tableName;
  }
  
  public String getColumnName()
  {
    return columnName;
  }
  
  
  private final String tableName;
  private final String columnName;
  
  
}
