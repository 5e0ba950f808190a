package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * Issues an ALTER TABLE ADD to add a new constraint to an existing table.
 */
public class AddConstraint implements DdlCommand
{


  /**
   * The table name is appended to the statement text exactly as given, so it must already be a
   * valid identifier for the target database.
   */
  public AddConstraint(String tableName, Constraint constraint)
  {
    this.tableName = tableName;
    this.constraint = constraint;
  }

  
  /**
   * @return the DDL to create the constraint.
   */
  public String getDdl(RdbmsContext context)
  {
    // The context must be an RdbmsDialect; any other RdbmsContext fails here with a
    // ClassCastException.
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuilder buf = new StringBuilder();
    buf.append("ALTER TABLE ").append(tableName);
    buf.append(" ADD ");
    // The constraint receives the table name so its own DDL can refer to the table it is being
    // added to.
    buf.append(constraint.getDdl(dialect, tableName));
    
    return buf.toString();
  }

  /**
   * @return the table name in which the constraint will be added.
   */
  public String getTableName()
  {
    return tableName;
  }
  
  /**
   * @return the constraint.
   */
  public Constraint getConstraint()
  {
    return constraint;
  }
  
  private final String tableName;
  private final Constraint constraint;
  
  
}
