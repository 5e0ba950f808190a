package com.tridium.rdb;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.baja.sys.BajaRuntimeException;

/**
 * Utility class for RDBMS (Relational Database Management System) operations.
 * This class provides functionality for handling SQL scheme blacklisting,
 * which prevents certain SQL properties from being used in queries for security purposes.
 */
public abstract class RdbmsUtil
{

////////////////////////////////////////////////////////////////
// Private Members
////////////////////////////////////////////////////////////////

  private static List<String> BLACKLIST_PROPERTIES;

////////////////////////////////////////////////////////////////
// Static Initialization
////////////////////////////////////////////////////////////////

  static
  {
    // Read inside doPrivileged so the lookup still works when callers lack property permissions.
    String systemPropBlacklist = AccessController.doPrivileged(
      (PrivilegedAction<String>) () -> System.getProperty("niagara.sqlSchemeBlacklist.properties", null));

    BLACKLIST_PROPERTIES = new ArrayList<>();
    // This entry is always present; the system property can only add entries, never remove it.
    BLACKLIST_PROPERTIES.add("pinnumber");

    if(systemPropBlacklist != null)
    {
      // The property holds ";"-separated names, lower-cased so that matching ignores case.
      StringTokenizer tokenizer = new StringTokenizer(systemPropBlacklist, ";");
      while(tokenizer.hasMoreTokens())
      {
        try
        {
          BLACKLIST_PROPERTIES.add(tokenizer.nextToken().toLowerCase(Locale.ROOT));
        }
        catch(Exception e)
        {
          System.out.println("Could not parse properties for sql scheme blacklist.");
          e.printStackTrace();
        }
      }
    }
  }

////////////////////////////////////////////////////////////////
// Public API
////////////////////////////////////////////////////////////////

  /**
   * Check SQL body against blacklist properties.
   *
   * @param body The SQL query body to check
   * @throws BajaRuntimeException if the SQL body contains a blacklisted property
   */
  public static void checkSqlBody(String body)
  {
    // Lower-cased so the blacklist, which is stored in lower case, matches regardless of case.
    body = body.toLowerCase(Locale.ROOT);
    for(String blacklistProperty : BLACKLIST_PROPERTIES)
    {
      // Plain substring match, so a blacklisted word anywhere in the body, even inside a longer
      // identifier, rejects it.
      if(body.contains(blacklistProperty))
      {
        throw new BajaRuntimeException();
      }
    }
  }

  /**
   * Check if a property is in the blacklist.
   *
   * @param propertyName The name of the property to check
   * @return true if the property is blacklisted, false otherwise
   */
  public static boolean isBlacklistProperty(String propertyName)
  {
    // Exact match only; callers must pass a lower-case name, as BResultSetTable does.
    return BLACKLIST_PROPERTIES.contains(propertyName);
  }

}
