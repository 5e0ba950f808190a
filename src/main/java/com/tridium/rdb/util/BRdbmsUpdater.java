package com.tridium.rdb.util;

import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract implementation of an updater object for use in updating a 
 * database as part of the RDBMS Updaters framework.  This implementation
 * manages an array of database nodes which will have their table containers
 * scanned for a specific type of table.
 * 
 */
public abstract class BRdbmsUpdater
  extends BComponent
{
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Property "databaseOrds"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code databaseOrds} property.
   * @see com.tridium.rdb.util.BRdbmsUpdater#getDatabaseOrds
   * @see com.tridium.rdb.util.BRdbmsUpdater#setDatabaseOrds
   */
  public static final Property databaseOrds = newProperty(0, BOrdList.NULL, BFacets.make("multiLine", true));
  
  /**
   * Get the {@code databaseOrds} property.
   * @see com.tridium.rdb.util.BRdbmsUpdater#databaseOrds
   */
  public BOrdList getDatabaseOrds() { return (BOrdList)get(databaseOrds); }
  
  /**
   * Set the {@code databaseOrds} property.
   * @see com.tridium.rdb.util.BRdbmsUpdater#databaseOrds
   */
  public void setDatabaseOrds(BOrdList v) { set(databaseOrds, v, null); }

  //////////////////////////////////////////////////////////////////
  // Action "submitUpdateJob"
  //////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code submitUpdateJob} action.
   * @see com.tridium.rdb.util.BRdbmsUpdater#submitUpdateJob()
   */
  public static final Action submitUpdateJob = newAction(0, null);
  
  /**
   * Invoke the {@code submitUpdateJob} action.
   * @see com.tridium.rdb.util.BRdbmsUpdater#submitUpdateJob
   */
  public BOrd submitUpdateJob() { return (BOrd)invoke(submitUpdateJob, null, null); }

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsUpdater.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  //////////////////////////////////////////////////////////////////////
  //
  // Action defaults
  //
  //////////////////////////////////////////////////////////////////////
  
  /**
   * Submit the update job
   * @return a pointer to the job
   */
  public BOrd doSubmitUpdateJob(Context cx)
  {
    // Each call builds a new job from the subclass factory, so separate submissions never share
    // connection or transaction state.
    return getUpdateJob().submit(cx);
  }
  
  /**
   * Factory method for getting the update job for this updater.
   * This will need to be implemented by subclasses, since it is 
   * a factory method
   */
  protected abstract BJob getUpdateJob();
}
