// Stand-in for the framework's relational database API (javax.baja.rdb): how a database stores
// timestamps (the dialect's default, local or UTC timestamps).
package javax.baja.rdb;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BRdbmsTimestampStorage extends BFrozenEnum
{
  public static final int DIALECT_DEFAULT = 0;
  public static final int LOCAL_TIMESTAMP = 1;
  public static final int UTC_TIMESTAMP = 2;

  public static final BRdbmsTimestampStorage dialectDefault = new BRdbmsTimestampStorage(DIALECT_DEFAULT);
  public static final BRdbmsTimestampStorage localTimestamp = new BRdbmsTimestampStorage(LOCAL_TIMESTAMP);
  public static final BRdbmsTimestampStorage utcTimestamp = new BRdbmsTimestampStorage(UTC_TIMESTAMP);

  public static BRdbmsTimestampStorage make(int ordinal) { return (BRdbmsTimestampStorage)dialectDefault.getRange().get(ordinal, false); }
  public static BRdbmsTimestampStorage make(String tag) { return (BRdbmsTimestampStorage)dialectDefault.getRange().get(tag); }

  private BRdbmsTimestampStorage(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsTimestampStorage.class);

  public static final BRdbmsTimestampStorage DEFAULT = dialectDefault;
}
