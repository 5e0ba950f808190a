package javax.baja.history;

/**
 * ITruncatable is a mixin interface for BHistoryConfigs which
 * may be explicitly truncated.
 *
 */
public interface ITruncatable 
{
  /**
   * Truncate all records on or before the specified table.
   */
  public boolean truncate(int logId);
}
