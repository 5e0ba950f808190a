// Stand-in for the migration tool's failure (javax.baja.migration): a source that cannot be migrated.
package javax.baja.migration;

public class MigrationException
  extends RuntimeException
{
  public MigrationException(String message) { super(message); }
  public MigrationException(String message, Throwable cause) { super(message, cause); }
}
