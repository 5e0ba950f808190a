/*
 * Builds an ALTER TABLE statement that gives one existing column a new type. The dialect supplies
 * the alter-column keyword and an optional suffix, and the column supplies its SQL type. For
 * example, with "ALTER COLUMN", no suffix and an INTEGER column id, the result is "ALTER TABLE t
 * ALTER COLUMN id INTEGER".
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * ALTER TABLE to give an existing column the type of a column definition.
 */
public class AlterColumn implements DdlCommand
{
  public AlterColumn(String tableName, Column column)
  {
    this.tableName = tableName;
    this.column = column;
  }

  public String getDdl(RdbmsContext context)
  {
    // A context that is not a dialect fails here with ClassCastException.
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuilder buf = new StringBuilder("ALTER TABLE ").append(tableName).append(' ');
    buf.append(dialect.getAlterColumn()).append(' ').append(column.getName());
    String suffix = dialect.getAlterColumnSuffix();
    // This space is always written, so a null suffix still leaves exactly one space before the
    // type.
    buf.append(' ');
    if (suffix != null) buf.append(suffix).append(' ');
    buf.append(column.getSqlType(dialect));
    // NOT NULL is kept only for key or identity columns, and only in dialects that accept it here.
    if (dialect.getAlterColumnSupportsNotNull() && (column.isKey() || column.isIdentity()))
      buf.append(" NOT NULL");
    return buf.toString();
  }

  public String getTableName() { return tableName; }
  public Column getColumn() { return column; }

  private final String tableName;
  private final Column column;
}
