package javax.baja.history;

import com.tridium.bql.util.BDynamicTimeRange;

import java.util.HashMap;

import javax.baja.file.FilePath;
import javax.baja.naming.BasicQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.SyntaxException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BajaRuntimeException;

/**
 *  HistoryQuery models a fully parsed history ord. 
 */
public class HistoryQuery
  extends BasicQuery
{
  /**
   * Parsing runs after super(scheme, body), so scheme and getBody() are already set when parse
   * reads them.
   */
  public HistoryQuery(String scheme, String body)
    throws SyntaxException
  {
    super(scheme, body);
    
    parse(body);
  }
  
  /**
   * Uses the "history" scheme. No checked exception is declared, so the SyntaxException thrown by
   * parse leaves unchecked here only if SyntaxException is unchecked.
   */
  public HistoryQuery(String body)
  {
    this("history", body);
  }
  
  /**
   * Query string which appears after a
   * question mark in the ord. For example:
   * <pre>
   * h:temp:site/zoneA/*?start=yesterday&end=today
   * </pre>
   * would return <code>start=yesterday&end=today</code>
   * <p>If the query string is empty or does not exist,
   * it will return <code>null</code>.
   */
  public String getQueryString() 
  { 
    return paramString; 
  }
  
  /**
   * The path and query string are split at the first '?'. A path starting with "//" names a
   * history folder: "///" is the default folder, and a later "//" ends the folder and starts the
   * history id. For "//foo//dev/pt", the folder is "/foo" and the history path is "/dev/pt".
   */
  private void parse(String body)
    throws SyntaxException
  {           
    String path;

    // get string values
    int queryIndex = body.indexOf('?');
    if (queryIndex == -1)
    {
      paramString = "";
      path = body;
    }
    else
    {
      // Everything after the first '?' is kept raw, so any later '?' stays in the parameter text.
      paramString = body.substring(queryIndex+1);
      path = body.substring(0, queryIndex);
    }
    
    // handle history folder path query
    boolean folderAbs = path.startsWith("//");
    if (folderAbs)
    {
      if (path.startsWith("///"))
      {
        // "///x" becomes "/x", so the folder is the default one and no folderFilePath is built.
        path = path.substring(2);
        historyFolderAbs = true;
        defaultFolder = true;
      }
      else
      {
        // One leading slash is dropped so the folder path starts with a single '/'. For "//a//b",
        // path becomes "/a//b".
        path = path.substring(1);
        int idIdx = path.lastIndexOf("//");
        historyFolderAbs = idIdx >= 0;
        if (historyFolderAbs)
        {
          folderFilePath = new FilePath(scheme, path.substring(0, idIdx));
          // Keeps the slash after the "//" separator, so the history part parses as absolute. For
          // "/a//b", path becomes "/b".
          path = path.substring(idIdx+1);
          if (path.lastIndexOf("/") == 0) // if path has only one slash "/xyz", then strip it
            path = path.substring(1);
        }
        else
          folderFilePath = new FilePath(scheme, path);
      }
    }
    
    // useful parsed attributes (h:point, h:foo/point, etc)
    filePath = new FilePath(scheme, path);

    // validate path: history ord is not valid if it specifies a folder
    if (!folderAbs || historyFolderAbs) // always accept //*
    {
      // A folder-only query (a "//" with no second "//") skips the depth check, so any folder
      // depth is accepted.
      int d = filePath.depth();
      if (d > 2) throw new SyntaxException("Path depth must be <= 2.");
    }
    if (filePath.getBackupDepth() != 0) throw new SyntaxException("Backup \"..\" is not allowed.");
    // Besides relative and local-absolute paths, station-home paths may have at most one name, and
    // a single "@name" is a local history.
    boolean goodScope =
      filePath.isRelative() ||
      filePath.isLocalAbsolute() ||
      (filePath.isStationHomeAbsolute() && filePath.depth() <=1) ||
      (filePath.depth() == 1 && filePath.nameAt(0).startsWith("@"));
    if (!goodScope) throw new SyntaxException("Invalid history ord: " + body);
    
    // now parse query string
    if (paramString.length() != 0)
      params = parseParams(paramString);
    // These still run when there are no parameters. They return null and false, because params
    // stays null in that case.
    timeRange = parseTimeRange(params);
    delta = parseDelta(params);
    
    // restore empty query
    if (paramString.length() == 0)
      paramString = null;
  }

  /**
   * Parameters are separated by ';', not '&'. Items without '=' are skipped, "a=" maps to "", and
   * a repeated name keeps its last value.
   */
  private HashMap<String, String> parseParams(String paramString)
  {
    HashMap<String, String> params = new HashMap<String, String>();

    while (paramString.length() != 0)
    {
      // find semicolon
      String param = null;
      int sep = paramString.indexOf(';');
      if (sep == -1)
      {
        param = paramString;
        paramString = "";
      }
      else
      {
        param = paramString.substring(0, sep);
        if (sep != paramString.length()-1)
          paramString = paramString.substring(sep + 1);
        else
          paramString = "";
      }

      // find equal sign
      int eq = param.indexOf('=');
        if (eq == -1) continue;

      // extract name/value
      String paramName  = param.substring(0, eq);
      String paramValue;
      if (eq == param.length()-1)
        paramValue = "";
      else
        paramValue = param.substring(eq + 1);

      // map to a name/value pair with on empty string provided as default value
      params.put(paramName, paramValue);
    }
    return params;
  }

  private BDynamicTimeRange parseTimeRange(HashMap<String, String> params)
      throws SyntaxException
  {
    if (params == null || params.size() == 0) return null;

    // formally handle predefined periods
    String period = params.get("period");
    // Any period other than "timeRange" wins over start and end, which are then ignored.
    if (period != null && !period.equalsIgnoreCase("timeRange"))
    {
      return BDynamicTimeRange.make(period);
    }

    BAbsTime start = null;
    String startSpec =  params.get("start");
    // A missing bound becomes BAbsTime.NULL and is left open for BDynamicTimeRange. The isStart
    // argument is not used.
    if (startSpec != null)
      start = parseTime(startSpec, true);
    else // if the start is left blank
      start = BAbsTime.NULL;

    BAbsTime end = null;
    String endSpec = params.get("end");
    if (endSpec != null)
      end = parseTime(endSpec, false);
    else // if the end is left blank
      end = BAbsTime.NULL;

    return BDynamicTimeRange.make(start, end);
  }

  private BAbsTime parseTime(String timeString, boolean isStart)
      throws SyntaxException
  {
    try
    {
      return (BAbsTime)BAbsTime.DEFAULT.decodeFromString(timeString);
    }
    catch (SyntaxException e)
    {
      // A SyntaxException is rethrown unchanged, so the original message is kept. Any other decode
      // failure is wrapped in a new SyntaxException.
      throw e;
    }
    catch (Exception e)
    {
      throw new SyntaxException(e);
    }
  }

  private boolean parseDelta(HashMap<String, String>  params)
      throws SyntaxException
  {
    if (params == null || params.size() == 0) return false;

    boolean retVal = false;
    String deltaSpec = params.get("delta");
    if (deltaSpec != null)
    {
      try
      {
        // Boolean.valueOf never throws and gives true only for "true", ignoring case. So "yes"
        // means false.
        retVal =  Boolean.valueOf(deltaSpec).booleanValue();
      }
      catch (Exception e)
      {
        throw new SyntaxException(e);
      }
    }
    return retVal;
  }
  
  /**
   * Return true if this is a space query (h:/ or h://).
   */
  public boolean isSpaceQuery()
  {
    if (filePath.depth() == 0 && filePath.isRelative()) return true;
    
    // The raw body is checked as well, because "/" and "//" can give a depth-0 path that is not
    // relative.
    if (getBody().equals("/")) return true;
    if (getBody().equals("//")) return true;
    
    return false;
  }
  
  /**
   * Return true if this is a device level query.
   */
  public boolean isDeviceQuery()
  {
    if (isHistoryFolderQuery()) return false;
    
    if (filePath.isStationHomeAbsolute()  && filePath.depth() == 0) return true;
    if (filePath.isLocalAbsolute()        && filePath.depth() == 1) return true;
    
    return false;
  }
  
  /**
   * Return true if this is a history level query.
   */ 
  public boolean isHistoryQuery()
  { 
    if (isHistoryFolderQuery()) return false;
    
    if (filePath.isStationHomeAbsolute()  && filePath.depth() == 1) return true;
    if (filePath.isLocalAbsolute()        && filePath.depth() == 2) return true;
    // "@name" at depth 1 is a local history, whatever the path scope.
    if (filePath.depth() == 1 && filePath.nameAt(0).startsWith("@")) return true;
    
    return false;
  }
  
  /** Return true if this is a history folder query
   * Should only be used if a full history db query is needed
   */
  public boolean isHistoryFolderQuery()
  {
    // A folder is given with no history id, or the body is exactly "///".
    if ((folderFilePath != null && !historyFolderAbs) ||
         getBody().equals("///")) return true;
    else
    return false;
  }
  
  /**
   * Return:
   *   - for site histories: the site name
   *   - for local histories: "@";
   *   - for device histories: the device name
   * If this is a history folder query, return null.
   */
  public String getDeviceName()
  {
    if (isHistoryFolderQuery()) return null;
    
    // Station-home histories report "^" as their device.
    if (filePath.isStationHomeAbsolute()) return "^";
    if (filePath.depth() == 1 && filePath.nameAt(0).startsWith("@")) return "@";
    return filePath.nameAt(0);
  }
  
  /**
   * Get the history name.
   * For example given h:/s1/a/b return "b".
   * If this is a history folder query, return null.
   * Note that it may return an empty string.
   */
  public String getHistoryName() 
  {
    if (isHistoryFolderQuery()) return null;
    
    if (filePath.isStationHomeAbsolute()) return filePath.nameAt(0);
    // The '@' is stripped, so a plain "@" gives an empty history name.
    if (filePath.depth() == 1 && filePath.nameAt(0).startsWith("@")) return filePath.nameAt(0).substring(1);
    return filePath.nameAt(1);
  }
  
  /**
   * Get the path to the history's folder
   * For example, given //foo/bar return the string array {"foo", "bar"}
   * Or given //foo// return the string array {"foo"}
   * If no folder path was specified, return null.
   */
  public String[] getHistoryFolderPath()
  {
    if (defaultFolder){
      // The default folder "///" is reported as a single "/" entry.
      return new String[] {"/"};
    }
    if (folderFilePath != null)
    {
      return folderFilePath.getNames();
    }
    return null;
  }
   
  /**
   * Get the history id for this query.
   * If this is a history folder query, return null.
   * Note that it may return a BHistoryId with an empty history name.
   */
  public BHistoryId getHistoryId()
  {
    if (isHistoryFolderQuery()) return null;
    
    if (filePath.isStationHomeAbsolute()) return BHistoryId.make("^", filePath.nameAt(0));
    if (filePath.depth() == 1 && filePath.nameAt(0).startsWith("@")) return BHistoryId.make("@", filePath.nameAt(0).substring(1));
    // Local-absolute and relative paths of depth 2 give device/name. Anything shorter is an
    // unresolved relative path.
    if (filePath.depth() == 2) return BHistoryId.make(filePath.nameAt(0), filePath.nameAt(1));
    
    // can only happen when normalize isn't called and it was a relative 
    // query which needed to be resolved against a base ord
    throw new BajaRuntimeException("Cannot get history id from an unnormalized relative history ord.");
  }
  
//////////////////////////////////////////////////////////////////////////
// Time Range Parameters
//////////////////////////////////////////////////////////////////////////
  
  /**
   * Does this query have a valid time range
   */
  public boolean hasTimeRange() { return timeRange != null; }
  
  /**
   * Get whether the records returned should include only
   * records that are different than the previous record.
   */
  public boolean isDelta()
  {
    return delta;
  }

  /**
   * Get the start time (if unspecified it will default to currentTime)
   */
  public BAbsTime getStartTime(BAbsTime currentTime)
  {
    // This throws NullPointerException when hasTimeRange() is false.
    return timeRange.getStartTime(currentTime);
  }
  
  /**
   * Get the end time (if unspecified it will default to currentTime)
   */
  public BAbsTime getEndTime(BAbsTime currentTime)
  {
    return timeRange.getEndTime(currentTime);
  }

  /**
   * Return the set of parameter names defined in this query (as a string array).
   */
  public String[] getParameterNames()
  {
    if (params == null || params.size() == 0) return NO_NAMES;
    return params.keySet().toArray(new String[params.size()]);
  }

  /**
   * Get a parameter defined in this query.
   * If the parameter does not exist, return null.
   */
  public String getParameter(String paramName)
  {
    if (params == null) return null;
    return params.get(paramName);
  }

  /**
   * Get a parameter defined in this query.
   * If the parameter does not exist, then return specified default.
   */
  public String getParameter(String paramName, String def)
  {
    if (params == null) return def;
    String val = params.get(paramName);
    if (val == null) return def;
    return val;
  }
  
  /**
   * Is this a host based query (always returns false)
   */
  public boolean isHost() { return false; }
  
  /**
   * Is this a session based query (always returns false)
   */
  public boolean isSession() { return false; }
    
  // if next is in session space, merge query path and optional query string
  public void normalize(OrdQueryList list, int index)
  {
    // Only a following query of the same scheme is combined. If the next query is a space query,
    // this query is left as it is.
    if (list.isSameScheme(index, index+1))
    {
      HistoryQuery next = (HistoryQuery)list.get(index+1);
      if (!next.isSpaceQuery())
      {  
        if ((folderFilePath != null || next.folderFilePath != null) ||
            (defaultFolder || next.defaultFolder) )
          {
            // Folder queries are merged by the list directly and do not get path concatenation.
            list.merge(index, next);
          }
          else
          {
            String params = paramString;
            String nextParams = next.getQueryString();
            // The next query's parameters replace this query's parameters, so the two sets are not
            // combined.
            if (nextParams != null) params = nextParams;
            // an empty base path is made absolute before a relative path is merged onto it
            FilePath append = next.filePath;
            String body = null;
            FilePath myPath = this.filePath;
            if (myPath.getBody().equals(""))
            {
              String s = append.getBody();
              if (s != null && s.length() > 0)
              {
                switch (s.charAt(0))
                {
                  case '/' :
                  case '^' :
                  case '@' : break;
                  default :
                    // A relative next path such as "dev/pt" gets "/" first, so the result is
                    // absolute. A path starting with '/', '^' or '@' is kept as it is.
                    myPath = this.filePath.merge(new FilePath(this.getScheme(), "/"));
                 }
              }
            }
            if (params == null)
            { 
              body = myPath.merge(append).getBody(); 
            } 
            else
            {
              body = myPath.merge(append).getBody() + "?" + params;   
            }
            // The merged body is parsed again, so it must still pass every check in parse.
            list.merge(index, new HistoryQuery(this.getScheme(), body));
          }
      }
    }
    // Shifting to session happens whether or not a merge took place.
    list.shiftToSession(index);
  }
  
  private static final String[] NO_NAMES = new String[0];
  
  FilePath filePath;
  private HashMap<String, String> params;
  private String paramString;

  private BDynamicTimeRange timeRange;
  private boolean delta = false;

  // only set for h:// folder paths
  FilePath folderFilePath = null;
  boolean historyFolderAbs = false;
  boolean defaultFolder = false;

}
