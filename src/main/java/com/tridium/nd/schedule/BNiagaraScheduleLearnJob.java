/*
 * Learns the schedules of a remote station and records each one as a BNiagaraScheduleLearnResult
 * child of the job. A station-based job runs a BQL query for AbstractSchedule components through
 * the station's point channel. A job built from a schedule device ext calls its discover(), which
 * sends a Fox "learn" request. Cancellation is only honoured once the blocking read returns, and
 * progress moves from 25 to 75 to 100.
 */
package com.tridium.nd.schedule;

import com.tridium.collection.BEmptyTable;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.point.BPointChannel;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job that learns the schedules of a remote station.
 */
public class
  BNiagaraScheduleLearnJob
  extends BJob
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /** Type for this object. */
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleLearnJob.class);
  
  /**
   * No-arg constructor.
   */
  public
    BNiagaraScheduleLearnJob()
  {
  }
  
  /**
   * Used by the device ext's doSubmitDiscoveryJob; station stays null, so doRun takes the
   * discover() path.
   */
  public
    BNiagaraScheduleLearnJob(
      BNiagaraScheduleDeviceExt
        schedules )
  {
    this.schedules = schedules;
  }
  
  /**
   * With a station set, doRun queries the station instead of using the device ext.
   */
  public 
    BNiagaraScheduleLearnJob( BNiagaraStation station ) {
      this.station = station;
  }
  
////////////////////////////////////////////////////////////////
// BJob
////////////////////////////////////////////////////////////////            
  
  /**
   * If cancel() is called while we are reading from the
   * device, canceled will be set to true to indicate
   * that we should cancel the job once data is read.
   */
  public void 
    doCancel(
      Context
        cx )
  {
    canceled = true;
  }
  
  public void 
    doRun(
      Context
        cx )
  {
    // Cleared at the start so a cancel from an earlier run does not stop this one.
    canceled = false;
    progress(25);
    try
    {
      BITable< ? > table = null;
      
      if( station != null ) {
        BFoxSession session = (BFoxSession)station.getSession();
        // The query selects name, slotPathOrd and type, in that order; the column indexes below
        // rely on this order.
        String filter = "station:|slot:/|bql: select name,slotPathOrd,type from schedule:AbstractSchedule stop";

        BOrd ord = BOrd.make(filter);
        
        BPointChannel channel = (BPointChannel)session.getConnection().getChannels().get("point", BPointChannel.TYPE);
        table = (BITable<?>)channel.discover(station.getSchedules(), ord);
      }
      else
      {
        table = schedules.discover();
      }
      
      // The cancel is seen only here, after the read has finished; the table just read is dropped.
      if(canceled)
      {
        this.canceled();
        return;
      }
      
      progress(75);

      if(!(table instanceof BEmptyTable))
      {
        ColumnList l = table.getColumns();
        // Column 0 holds the name column of the query, despite the variable name path.
        Column path = l.get(0);
        Column ord  = l.get(1);
        Column type = l.get(2);
  
        try(TableCursor< ? > c = table.cursor())
        {
          while( c.next() )
          {
            BNiagaraScheduleLearnResult lr = new BNiagaraScheduleLearnResult();
            lr.setSupervisorId( c.cell(ord).toString() );
            lr.setTypeStr( c.cell(type).toString() );
            
            // Each row becomes a child named by the first-column cell plus "?", with the ord
            // cell's text as its supervisor id.
            add( c.cell(path) + "?", lr);
          }
        }
      }
      progress(100);
      success();
    }
    catch(Exception x)
    {
      // Any failure, including one from discover(), ends the job as failed instead of propagating.
      failed(x);
    }

  }

  /**
   * Set when the job is canceled; checked once the
   * table has been read.
   */
  private volatile boolean                    canceled   = false;
  private BNiagaraScheduleDeviceExt           schedules;
  private BNiagaraStation station = null;
}
