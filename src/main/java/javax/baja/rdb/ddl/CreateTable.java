/*
 * Builds a CREATE TABLE statement. Each column clause comes from Column.getDdl, followed by each
 * constraint clause from Constraint.getDdl, all inside one pair of parentheses. For example:
 * "CREATE TABLE t (id INTEGER NOT NULL, CONSTRAINT pk PRIMARY KEY (id))".
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * CREATE TABLE with its columns and constraints.
 */
public class CreateTable implements DdlCommand
{
  public CreateTable(String tableName, Column[] columns, Constraint[] constraints)
  {
    this.tableName = tableName;
    // Both arrays are copied, and the getters return copies, so neither the caller nor a reader
    // can alter the table after construction.
    this.columns = columns.clone();
    this.constraints = constraints.clone();
  }

  public String getDdl(RdbmsContext context)
  {
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuilder buf = new StringBuilder();
    buf.append("CREATE TABLE ").append(tableName).append(" (");
    for (int i = 0; i < columns.length; ++i)
    {
      if (i > 0) buf.append(", ");
      buf.append(columns[i].getDdl(dialect));
    }
    // Constraints always come after every column and each one is prefixed with ", ".
    for (Constraint c : constraints)
      buf.append(", ").append(c.getDdl(dialect, tableName));
    buf.append(')');
    return buf.toString();
  }

  public String getTableName() { return tableName; }
  public Column[] getColumns() { return columns.clone(); }
  public Constraint[] getConstraints() { return constraints.clone(); }

  private final String tableName;
  private final Column[] columns;
  private final Constraint[] constraints;
}
