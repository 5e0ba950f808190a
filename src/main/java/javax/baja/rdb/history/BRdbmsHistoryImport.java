package javax.baja.rdb.history;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Describes the import of one history from a relational database; the type of the import
 * descriptors of a database's history extension.
 */
public class BRdbmsHistoryImport
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsHistoryImport.class);
}
