/*
 * Builds a CREATE INDEX statement from a name, a table, a unique flag, a clustered setting and an
 * ordered list of index columns. Each column may be marked descending. The nested Column type
 * hides the package's Column inside this file. For example, a unique clustered index ix on t over
 * a and descending b gives "CREATE UNIQUE CLUSTERED INDEX ix ON t (a, b DESC)".
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * CREATE [UNIQUE] INDEX over one or more columns of a table.
 */
public class CreateIndex implements DdlCommand
{
  /** One column of an index, ascending or descending. */
  public static class Column
  {
    public Column(String name, boolean descending)
    {
      this.name = name;
      this.descending = descending;
    }

    public String getName() { return name; }
    public boolean isDescending() { return descending; }

    private final String name;
    private final boolean descending;
  }

  public CreateIndex(String indexName, String tableName, boolean unique, Column[] columns)
  {
    // This constructor leaves clustering to the database.
    this(indexName, tableName, unique, BClustered.unspecified, columns);
  }

  public CreateIndex(String indexName, String tableName, boolean unique, BClustered clustered, Column[] columns)
  {
    this.indexName = indexName;
    this.tableName = tableName;
    this.unique = unique;
    // Null clustered becomes unspecified, and the column array is copied, so later changes by the
    // caller do not reach the index.
    this.clustered = clustered == null ? BClustered.unspecified : clustered;
    this.columns = columns.clone();
  }

  public String getDdl(RdbmsContext context)
  {
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuilder buf = new StringBuilder("CREATE ");
    if (unique) buf.append("UNIQUE ");
    // The keyword is empty or ends in a space, so "INDEX" always follows with correct spacing.
    buf.append(clustered.getKeyword(dialect));
    buf.append("INDEX ").append(indexName).append(" ON ").append(tableName).append(" (");
    // Columns keep the given order, and that order is the index key order. An empty array yields
    // "()".
    for (int i = 0; i < columns.length; ++i)
    {
      if (i > 0) buf.append(", ");
      buf.append(columns[i].getName());
      if (columns[i].isDescending()) buf.append(" DESC");
    }
    return buf.append(')').toString();
  }

  public String getIndexName() { return indexName; }
  public String getTableName() { return tableName; }

  private final String indexName;
  private final String tableName;
  private final boolean unique;
  private final BClustered clustered;
  private final Column[] columns;
}
