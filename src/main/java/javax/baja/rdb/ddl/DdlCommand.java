package javax.baja.rdb.ddl;

import javax.baja.rdb.RdbmsContext;

/**
 * A data definition command, rendered as SQL in the dialect of a database.
 */
public interface DdlCommand
{
  /**
   * @return the SQL text of the command for the database of the context.
   */
  public String getDdl(RdbmsContext context);
}
