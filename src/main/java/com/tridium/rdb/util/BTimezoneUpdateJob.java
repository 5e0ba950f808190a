package com.tridium.rdb.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract implementation of a job for use in updating a database as part
 * of the Timezone Updaters framework.
 *   
 */
public abstract class BTimezoneUpdateJob
  extends BRdbmsUpdateJob
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimezoneUpdateJob.class);

/*+ ------------ END BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  //
  // Constructors
  //
  /**
   * The zero-arg constructor.  This constructor is used in rare cases where this
   * job will not operate within the context of an updater.
   */
  public BTimezoneUpdateJob()
  {    
  }  

  /**
   * The default constructor.
   */
  public BTimezoneUpdateJob(BRdbmsUpdater updater)
  {
    super(updater);
  }  
}
