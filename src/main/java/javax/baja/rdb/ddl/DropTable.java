package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * Issues a DROP TABLE command.
 */
public class DropTable implements DdlCommand
{
  
  /**
   * Create a command to drop a table.
   */
  public DropTable(String tableName)
  {
    this.tableName = tableName;
  }
  
  /**
   * @return the DDL to drop the table.
   */
  public String getDdl(RdbmsContext context)
  {
    // The dialect is cast but not used; the DROP TABLE text is the same for every database.
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuilder buf = new StringBuilder();
    // There is no IF EXISTS, so executing this against a missing table fails on the database side.
    buf.append("DROP TABLE ").append(tableName);
    
    return buf.toString();
  }
  
  /**
   * @return the table name. 
   */
  public String getTableName()
  {
    return tableName;
  }
  
  
  private final String tableName;
  
  
}
