package com.tridium.history.util;

import com.tridium.history.db.BLocalHistoryDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.baja.history.BCapacity;
import javax.baja.history.BCollectionInterval;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.DuplicateHistoryException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;

// This utility class generates histories in a station's local
// history database.  It accepts four command line arguments:
//   * The name of the station
//   * The number of stations to generate histories for
//   * The number of histories per station.
//   * The number of records to generate per history.
// 
public class HistoryGen
{
  public static void main(String[] args)
  {
    String name;
    int count;
    int total;
    int entries;
    
    try
    {
      // Any missing or non-numeric argument lands in the catch below and prints the usage line
      // instead of failing.
      if (args.length < 4) throw new Exception("Not enough arguments!");
      name = args[0];
      count = Integer.parseInt(args[1]);
      total = Integer.parseInt(args[2]);
      entries = Integer.parseInt(args[3]);
    }
    catch (Exception e)
    {
      System.out.println("Usage: HistoryGen <supervisor station> <station count> <history count> <record count>");
      return;
    }

    // Raised priority lets generation of many records compete less with other threads.
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
  
    // 900000 ms is a 15 minute collection interval, which also spaces the generated record
    // timestamps.
    BRelTime poll = BRelTime.make(900000L);
    float minVal = 0;
    float maxVal = 100;
    // The qualifier is part of every generated history id and is
    // incremented whenever a generated id already exists.
    int qualifier = 0;
    
    File userDir = Sys.getNiagaraUserHome();
    File stations = new File(userDir, "stations");
    File station = new File(stations, name);
    File histories = new File(station, "history");
    
    HistoryGen gen = new HistoryGen(histories.getAbsolutePath());
    for (int outer = 0; outer < count; ++outer)
    {
      for (int inner = 0; inner < total; ++inner)
      {
        boolean created = false;
        while (!created)
        {

          try
          {
            BAbsTime start = BAbsTime.now();
            BHistoryConfig config = new BHistoryConfig();
            // Ids have the form /station0-0/history3; the qualifier suffix lets a rerun avoid ids
            // already in the database.
            config.setId(BHistoryId.make("/station" + outer + "-" + qualifier + "/history" + inner));
            config.setTimeZone(BTimeZone.getLocal());
            config.setRecordType(BTypeSpec.make("history:NumericTrendRecord"));
            config.setInterval(BCollectionInterval.make(poll));
            config.setCapacity(BCapacity.UNLIMITED);
            // An IOException ends generation after printing the error.
            gen.generate(config, start, entries, minVal, maxVal);
            created = true;
          }
          catch (IOException ioe)
          {
            System.out.println("Unable to generate a history: ");
            ioe.printStackTrace();
            return;
          }
          catch (DuplicateHistoryException dhe)
          {
            // Bumping the qualifier changes every later id too, not only the one that collided.
            qualifier++;  
          }
        }
      
      }
    
    }
    
  }

  private HistoryGen(String dbDir)
  {
    this.dbDir = dbDir;
  }

  public void generate(BHistoryConfig cfg, BAbsTime start, int entries, float minVal, float maxVal)
    throws IOException
  {
    // A fresh database is opened and closed per history, so each generated history is finished
    // before the next begins.
    BLocalHistoryDatabase ldb = new BLocalHistoryDatabase(new File(dbDir));
    ldb.open();
    
    try(HistorySpaceConnection conn = ldb.getConnection(null))
    {
      // One record instance is reused for every append, with its timestamp and value overwritten
      // each pass.
      BNumericTrendRecord rec = (BNumericTrendRecord)cfg.makeRecord();
  
      BAbsTime time = start;
      BRelTime interval = cfg.getInterval().getInterval();
  
      Random r = new Random();
  
      // Create the history, then look it up
      // so records can be appended to it.
      conn.createHistory(cfg);
  
      BIHistory history = conn.getHistory(cfg.getId());
      
      for (int i = 0; i < entries; ++i)
      {
        rec.setTimestamp(time);
        // Values are uniform in [minVal, maxVal); with 0 and 100 each value falls between 0 and
        // 100.
        rec.setValue(minVal + (r.nextFloat() * (maxVal - minVal)));
        conn.append(history, rec);
        time = time.add(interval);
      }
    }
    finally
    {
      ldb.close();
    }
  }

  private String dbDir;
}
