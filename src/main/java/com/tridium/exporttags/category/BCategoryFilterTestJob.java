/*
 * Runs as a job that checks each category filter handed to it against every station information
 * object a BQL query finds under the Niagara network. It writes one log entry per matching station
 * and a match total for each filter. The query table is fetched once in run. Each filter then
 * walks it with its own cursor, so the stations are scanned once per filter.
 */
package com.tridium.exporttags.category;

import com.tridium.exporttags.util.BStationInformation;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BCategoryFilterTestJob
  extends BSimpleJob
{
  
/*+------------------------------------------------------------------------+
  | BCategoryFilterTestJob CLASS LITERALS                                         |
  +------------------------------------------------------------------------+*/
    
  /**
   * @return TYPE.
   */
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryFilterTestJob.class);

/*+------------------------------------------------------------------------+
  | CONSTRUCTOR                                                            |
  +------------------------------------------------------------------------+*/
  
  // for serialization
  public BCategoryFilterTestJob() {}
  
  public BCategoryFilterTestJob(BCategoryFilter[] filters)
  {
    this.filters = filters;
  }
  
/*+------------------------------------------------------------------------+
  | JOB METHODS                                                            |
  +------------------------------------------------------------------------+*/
  
  /** 
   * Compares the each filter against the BStationInformation objects located by the BQL query.
   * @inheritDoc
   */
  public void run(Context cx) throws Exception
  {
    // The query is resolved once, with this job as its base, and the same table is reused for
    // every filter.
    BITable<BStationInformation> coll = (BITable<BStationInformation>)BOrd.make("service:niagaraDriver:NiagaraNetwork|bql:select from exportTags:StationInformation stop").get(this);
    
    for(int i = 0; i < filters.length; i++)
    {
      // The filter's property map is logged first, so the match entries that follow can be read
      // against that filter.
      log().message(getType().getModule().getModuleName(), "categoryFilterTestJob.runningTest", 
          filters[i].getStationInfoPropertyFilters().toString()); 
      
      // The count is reset for each filter. For example, if two stations match the first filter
      // and none match the second, the totals logged are 2 and then 0.
      int count = 0;
      // The try-with-resources block closes this filter's cursor even if isMatch throws.
      try (TableCursor<BStationInformation> cursor = coll.cursor())
      {
        while(cursor.next())
        {
          BStationInformation info = cursor.get();
          // A filter whose property map is null matches every station here.
          if(filters[i].isMatch(info))
          {         
            log().success(getType().getModule().getModuleName(), "categoryFilterTestJob.foundMatch", 
              info.toPathString());
            
            count++;
          }
        }
      }
      
      log().message(getType().getModule().getModuleName(), "categoryFilterTestJob.totalMatches", 
          String.valueOf(count));
    }
  }

/*+------------------------------------------------------------------------+
  | FIELDS                                                                 |
  +------------------------------------------------------------------------+*/
  
  private BCategoryFilter[] filters;
}
