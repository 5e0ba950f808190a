package com.tridium.history.util;

import com.tridium.history.db.BLocalHistoryDatabase;

import java.io.File;
import java.io.IOException;

import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BIHistory;
import javax.baja.history.db.HistoryDatabaseConnection;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

// This utility class outputs history records to stdout.  It accepts 
// two command line arguments:
//   * The name of the station
//   * The history ID.
// 
public class HistoryReader
{
  public static void main(String[] args)
  {
    // The station is found by name in the user home's stations folder, as HistoryGen finds it.
    if (args.length != 2)
    {
      System.out.println("Usage: HistoryReader <station> <history id>");
      return;
    }

    File station = new File(new File(Sys.getNiagaraUserHome(), "stations"), args[0]);
    HistoryReader reader = new HistoryReader(new File(station, "history").getAbsolutePath());
    
    try
    {
      reader.read(BHistoryId.make(args[1]));
    }
    catch (IOException ioe)
    {
      System.out.println("Unable to read history:");
      // The wrapped cause is printed when present, otherwise the IOException itself.
      (ioe.getCause() != null ? ioe.getCause() : ioe).printStackTrace();
    }
  }
  
  private HistoryReader(String dbDir)
  {
    this.dbDir = dbDir;
  }

  public void read(BHistoryId id)
    throws IOException
  {
    // The database is built without a history service and reads from the station's history folder.
    BLocalHistoryDatabase ldb = new BLocalHistoryDatabase(new File(dbDir));
    
    try(HistoryDatabaseConnection conn = ldb.getDbConnection(null))
    {
      BIHistory history = conn.getHistory(id);
    
      Cursor<BHistoryRecord> c = conn.scan(history);
      
      // Records are printed in the order the cursor returns them, using each record's toString.
      while (c.next())
      {
        BHistoryRecord rec = (BHistoryRecord)c.get();
        System.out.println(rec);   
      }
    }
    
    finally
    {
      ldb.close();
    }
  }

  private String dbDir;
  
}
