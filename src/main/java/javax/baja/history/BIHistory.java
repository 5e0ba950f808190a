package javax.baja.history;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BIHistory is one history of a history space: its id, its configuration
 * and the type of its records.  Records are read and written through a
 * connection of its space.
 */
public interface BIHistory
  extends BINavNode, javax.baja.sys.BInterface
{
  /** The id of the history. */
  BHistoryId getId();

  /** The configuration of the history. */
  BHistoryConfig getConfig() throws HistoryException;

  /** The type of the history's records. */
  BTypeSpec getRecordType();

  /** The ord of the history in its session ("history:/device/name"). */
  BOrd getOrdInSession();

  /** The space that holds the history. */
  BSpace getSpace();

  /** The permissions of the context's user on the history. */
  BPermissions getPermissions(Context cx);

  String getNavDisplayName(Context cx);

  Type TYPE = Sys.loadType(BIHistory.class);
}
