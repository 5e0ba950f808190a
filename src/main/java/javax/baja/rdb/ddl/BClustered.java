package javax.baja.rdb.ddl;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Whether an index or key is clustered; unspecified leaves it to the database.
 */
public final class BClustered
  extends BFrozenEnum
{
  public static final int UNSPECIFIED = 0;
  public static final int CLUSTERED = 1;
  public static final int NON_CLUSTERED = 2;

  public static final BClustered unspecified = new BClustered(UNSPECIFIED);
  public static final BClustered clustered = new BClustered(CLUSTERED);
  public static final BClustered nonClustered = new BClustered(NON_CLUSTERED);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClustered.class);

  public static BClustered make(int ordinal) { return (BClustered)unspecified.getRange().get(ordinal, false); }
  public static BClustered make(String tag) { return (BClustered)unspecified.getRange().get(tag); }

  private BClustered(int ordinal) { super(ordinal); }

  public static final BClustered DEFAULT = unspecified;

  /**
   * @return the SQL keyword ahead of the column list, with a trailing space, or an empty string
   * when the dialect has no clustered indexes or nothing is specified.
   */
  String getKeyword(com.tridium.rdb.jdbc.RdbmsDialect dialect)
  {
    if (!dialect.supportsClusteredIndex()) return "";
    switch (getOrdinal())
    {
      case CLUSTERED: return "CLUSTERED ";
      case NON_CLUSTERED: return "NONCLUSTERED ";
      default: return "";
    }
  }
}
