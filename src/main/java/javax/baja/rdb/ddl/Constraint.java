/*
 * Builds one table constraint (primary key, unique or foreign key) and renders it as a CONSTRAINT
 * clause. That clause fits inside CREATE TABLE or after ALTER TABLE ... ADD. The kind is fixed by
 * which factory built the constraint, and getDdl switches on the kind to pick its keywords. The
 * clustered setting shapes only primary and unique keys. The reference and delete rule shape only
 * foreign keys.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.sys.BajaRuntimeException;

/**
 * A table constraint: primary key, unique or foreign key.
 */
public class Constraint
{
  public static final int PRIMARY_KEY = 1;
  public static final int FOREIGN_KEY = 2;
  public static final int UNIQUE = 3;

  public static Constraint makePrimaryKey(String name, String[] columns, BClustered clustered)
  {
    return new Constraint(PRIMARY_KEY, name, columns, clustered, null, null, null);
  }

  public static Constraint makeUnique(String name, String[] columns, BClustered clustered)
  {
    return new Constraint(UNIQUE, name, columns, clustered, null, null, null);
  }

  public static Constraint makeForeignKey(String name, String column, String refTable, String refColumn, BOnDelete onDelete)
  {
    // A foreign key always covers exactly one column and is never clustered. Its clustered value
    // is set to unspecified for that reason.
    return new Constraint(FOREIGN_KEY, name, new String[] { column }, BClustered.unspecified, refTable, refColumn, onDelete);
  }

  private Constraint(int kind, String name, String[] columns, BClustered clustered,
                     String refTable, String refColumn, BOnDelete onDelete)
  {
    this.kind = kind;
    this.name = name;
    // The columns are copied, so later changes to the caller's array do not alter the constraint.
    // A null array throws NullPointerException.
    this.columns = columns.clone();
    // Null clustered becomes unspecified, so getDdl can call getKeyword without a null check.
    this.clustered = clustered == null ? BClustered.unspecified : clustered;
    this.refTable = refTable;
    this.refColumn = refColumn;
    this.onDelete = onDelete;
  }

  /**
   * @return the constraint clause, as it stands in CREATE TABLE or after ALTER TABLE ... ADD.
   */
  public String getDdl(RdbmsDialect dialect, String tableName)
  {
    StringBuilder buf = new StringBuilder();
    buf.append("CONSTRAINT ").append(name).append(' ');
    switch (kind)
    {
      // getKeyword returns either an empty string or a keyword with a trailing space. For example,
      // "CONSTRAINT pk_t PRIMARY KEY CLUSTERED (a, b)" comes out in a dialect with clustered
      // indexes, and "PRIMARY KEY (a, b)" in one without.
      case PRIMARY_KEY: buf.append("PRIMARY KEY ").append(clustered.getKeyword(dialect)); break;
      case UNIQUE: buf.append("UNIQUE ").append(clustered.getKeyword(dialect)); break;
      case FOREIGN_KEY: buf.append("FOREIGN KEY "); break;
      default: throw new BajaRuntimeException("Unknown constraint kind " + kind);
    }
    buf.append('(').append(String.join(", ", columns)).append(')');
    if (kind == FOREIGN_KEY)
    {
      // For example: "CONSTRAINT fk FOREIGN KEY (c) REFERENCES r (id)". An ON DELETE clause in the
      // dialect's wording follows only when a delete rule was given.
      buf.append(" REFERENCES ").append(refTable).append(" (").append(refColumn).append(')');
      if (onDelete != null)
        buf.append(" ON DELETE ").append(dialect.getOnDelete(onDelete.getOrdinal()));
    }
    return buf.toString();
  }

  public String getName() { return name; }
  public int getConstraintType() { return kind; }
  public String[] getColumns() { return columns.clone(); }

  private final int kind;
  private final String name;
  private final String[] columns;
  private final BClustered clustered;
  private final String refTable;
  private final String refColumn;
  private final BOnDelete onDelete;
}
