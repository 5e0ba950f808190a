/*
 * Opens a cursor over every row of a type's table, using the SQL from makeSqlForType and logging
 * it at FINE. LinkedScan builds on this class and adds joins through a link type.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.OrionCursor;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.db.DbCursor;
import com.tridium.orion.priv.db.DbOrionSession;
import com.tridium.orion.priv.db.TableDefinition;

import java.sql.SQLException;
import java.util.logging.Level;

public class Scan
  extends Fetch
{
  public Scan(DbOrionSession session)
  {
    super(session);
  }
  
////////////////////////////////////////////////////////////////
// Scanning
////////////////////////////////////////////////////////////////  
  
  public OrionCursor scan(OrionType type)
  {
    String sql = makeSqlForType(TableDefinition.get(db, type)).toString();
    
    if (log.isLoggable(Level.FINE))
      log.log(Level.FINE, sql);
    
    try
    {
      // The live result set from an unprepared statement goes to a DbCursor, which reads the rows
      // as the cursor advances.
      return new DbCursor(
        session, 
        type, 
        conn.createStatement().executeQuery(sql),
        false,
        false);
    }
    catch(SQLException e)
    {
      throw new OrionException(e);
    }
  }
} // Scan
