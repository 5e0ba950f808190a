package com.tridium.smartTableHx.export;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

// Ord scheme used to download exported files
public class BExportFileScheme extends BOrdScheme
{
  /**
   * Singleton instance.
   */
  public static final BExportFileScheme INSTANCE = new BExportFileScheme();

  /**
   * Obtain the type information for this class.
   */
  public Type getType() { return TYPE; }

  /**
   * Static reference to this class' type-information.
   */
  public static final Type TYPE = Sys.loadType(BExportFileScheme.class);

  /**
   * Private constructor; use INSTANCE.
   */
  private BExportFileScheme()
  {
    // ord:[] scheme name
    super("exportFile");
  }

  /**
   * Parse the query body into an OrdQuery instance.
   *
   * @param queryBody the unencoded body text of the query
   * @return an OrdQuery instance for this query
   */
  public OrdQuery parse(String queryBody)
  {
    // The whole body goes to the query; resolve reads its first name as the wrapper uuid.
    return new ExportFileQuery(queryBody);
  }

  @Override
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
      throws SyntaxException, UnresolvedException
  {

    ExportFileQuery sq = (ExportFileQuery)query;

    String uuid = sq.nameAt(0);
    // An unknown or expired uuid resolves to the shared errorWrapper instead of failing.
    BExportFileWrapper found = hashMap.get(uuid);

    if(found == null)
      return new OrdTarget(base,errorWrapper);

    // once resolved, the wrapper expires on the next cleaner pass
    found.setTimestamp(BAbsTime.now().subtract(BRelTime.make(FIVE_MINUTES-THIRTY_SECONDS)));

// create and return the result
    return new OrdTarget(base, found);
  }


////////////////////////////////////////////////////////////////
// TempFile
////////////////////////////////////////////////////////////////
  public static synchronized void addWrapper(BExportFileWrapper wrapper)
  {
    //check and start TempCleaner;
    wrapper.setTimestamp(BAbsTime.now());
    hashMap.put(wrapper.getUuid().toString(),wrapper);
    // Registering a wrapper restarts the cleaner thread if it has stopped.
    startTempCleaner();
  }

  // wrappers by uuid; TempCleaner removes entries older than 5 minutes
  private static Map<String, BExportFileWrapper> hashMap = Collections.synchronizedMap(new HashMap<String, BExportFileWrapper>());

  static void startTempCleaner()
  {
    if(tempCleaner == null)
    {
      tempCleaner = new TempCleaner();
      tempCleaner.start();
    }
  }
  static void removeTempCleaner()
  {
    tempCleaner = null;
  }

  static class TempCleaner extends Thread
  {

    /**
     * Every 30 seconds it drops entries older than five minutes. The thread ends once no live
     * entry remains.
     */
    public void run()
    {
      while (true)
      {
        try
        {
          Thread.sleep(THIRTY_SECONDS);
          // Iterates over a snapshot so entries can be removed from the map during the loop.
          Object[] values = hashMap.values().toArray();

          for (int i = 0 ; i < values.length; i++ )
          {
            BExportFileWrapper wrapper = (BExportFileWrapper) values[i];
            if (wrapper.getTimestamp().getMillis() < (BAbsTime.now().getMillis() - FIVE_MINUTES))
            {
              hashMap.remove(wrapper.getUuid().toString());
            }
          }

          synchronized (BExportFileScheme.class)
          {
            if(hashMap.isEmpty())
            {
              removeTempCleaner();
              break;
            }
          }
        }
        catch (Exception e)
        {
          // Failures are printed and the loop goes on, so one bad pass does not stop cleanup.
          e.printStackTrace();
        }

      }
    }
  }

  static long THIRTY_SECONDS = 30000;
  static long FIVE_MINUTES = 300000;

  private static TempCleaner tempCleaner;


  /**
   * Returned for unknown uuids; its file name and content type are empty.
   */
  public static final BExportFileWrapper errorWrapper = new BExportFileWrapper();
}
