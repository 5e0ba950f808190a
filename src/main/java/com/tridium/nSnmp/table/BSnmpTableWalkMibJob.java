/*
 * Runs a table read as a background job, so that a MIB walk started by a user shows progress and
 * can be cancelled. doCancel sets walkCanceled, which readTable checks before each request,
 * returning early when it is set. run then turns that early return into a JobCancelException, so
 * the job does not report success.
 */
package com.tridium.nSnmp.table;

import com.tridium.nSnmp.BSnmpDevice;

import javax.baja.job.BSimpleJob;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpTableWalkMibJob
 *
 */
public class BSnmpTableWalkMibJob
  extends BSimpleJob
{

//region /*+------------ BEGIN BAJA AUTO GENERATED CODE ------------+*/
//@formatter:off

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpTableWalkMibJob.class);

//@formatter:on
//endregion /*+------------ END BAJA AUTO GENERATED CODE --------------+*/

  
  BSnmpDevice device;
  BSnmpTable table;
  
  /**
   * Leaves table null; run needs the two-argument constructor.
   */
  public BSnmpTableWalkMibJob() {}
  
  public BSnmpTableWalkMibJob(BSnmpDevice device, BSnmpTable tab)
  {
    this.device = device;
    table = tab;
  }
  
////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  @Override
  public void doCancel(Context cx)
  {
    // The flag is set first, so a read in progress stops before its next request.
    walkCanceled = true;
    super.doCancel(cx);
  }
  
  public void run(Context cx)
    throws Exception
  {
    progress(0);
    log().start("Walking MIB...");
    try
    {
      // Errors from the walk are rethrown, so the job ends failed.
      table.readTable(this);
    }
    catch (Throwable e) {
      System.out.println(e);
      e.printStackTrace();
      throw e;
    }
    // A cancelled read returns normally, so this check is what makes the job end as cancelled.
    if (walkCanceled) throw new JobCancelException();
    log().success("MIB Walk Complete");
  }
  

  public BIcon getIcon() { return icon; }
  
  public static BIcon icon = BIcon.std("find.png");
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  boolean walkCanceled = false;
}
