package javax.baja.history;

import javax.baja.naming.BOrd;
import javax.baja.space.BISpaceNode;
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
  extends BISpaceNode, javax.baja.sys.BInterface
{
  /** The id of the history. */
  BHistoryId getId();

  /** The configuration of the history. */
  BHistoryConfig getConfig() throws HistoryException;

  /** The type of the history's records. */
  BTypeSpec getRecordType();

  /** The ord of the history in its session ("history:/device/name"). */
  BOrd getOrdInSession();

  /** The ord of the history in its space. */
  default BOrd getOrdInSpace() { return getOrdInSession(); }

  /** Whether the context's user may read the history. */
  default boolean canRead(Context cx) { return getPermissions(cx).hasOperatorRead(); }

  /** The absolute ord of the history (its session's ord, then its ord in the session). */
  BOrd getAbsoluteOrd();

  /** The space that holds the history. */
  BSpace getSpace();

  /** The session of the history's space (a fox session for a remote station's history). */
  default javax.baja.naming.BISession getSession() { return getSpace() == null ? null : getSpace().getSession(); }

  /** The permissions of the context's user on the history. */
  BPermissions getPermissions(Context cx);

  String getNavDisplayName(Context cx);

  /** The display name of the history. */
  default String getDisplayName(Context cx) { return getNavDisplayName(cx); }

  /** The value of a property of the history's config (by name); null when it has none. */
  default javax.baja.sys.BValue get(String name)
  {
    try { return getConfig().get(name); }
    catch (Exception e) { return null; }
  }

  Type TYPE = Sys.loadType(BIHistory.class);
}
