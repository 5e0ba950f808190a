/*
 * Pulls the supervisor schedule from the remote station into the local subordinate. doExecute
 * engages the device ext's connection with this import ext as the interest. It then sends an
 * "import" request with the supervisor id and the version of the local subordinate. The reply
 * carries a "supervisor" blob only when the remote side has a schedule to return, and the schedule
 * is imported only in that case. The connection lifecycle, worker posting and license prefix
 * follow the same pattern as the export.
 */
package com.tridium.nd.schedule;

import com.tridium.driver.util.DrUtil;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.sys.metrics.BISubLicenseable;

import javax.baja.driver.BDevice;
import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * BNiagaraScheduleImportExt provides the ScheduleImportExt for 
 * Niagara-to-Niagara communication.  It uses a private Fox protocol
 * to talk to the remote station.  This supports communications
 * to an NiagaraAX station.
 */
public class BNiagaraScheduleImportExt
  extends BScheduleImportExt
  implements BFoxClientConnection.Interest, BISubLicenseable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /** Type for this object. */
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleImportExt.class);
    
////////////////////////////////////////////////////////////////
// BImport
////////////////////////////////////////////////////////////////  
    
  public void doExecute()
  {
    BNiagaraScheduleDeviceExt devicelet = (BNiagaraScheduleDeviceExt)getDeviceExt();
    BFoxClientConnection conn = null;
    BScheduleChannel ch = null;
    
    // Set before connecting; every path below ends in executeOk or executeFail.
    executeInProgress();  
    try
    {    
      ch = devicelet.getClientChannel();
      // The interest engaged here is released in the finally block.
      conn = devicelet.openConnection(this);
         
      FoxRequest req = new FoxRequest("schedule", "import");  
      // The remote channel resolves this id as an ord and requires admin read on it before
      // answering.
      BNiagaraScheduleDeviceExt.setSupervisorId(req, getSupervisorId() );
      // The current subordinate version is sent so the remote processImport can judge whether a
      // schedule has to come back.
      BNiagaraScheduleDeviceExt.setSubordinateVersion(req, BNiagaraScheduleDeviceExt.getVersionOf(getSubordinate()) );
  
      FoxResponse res = devicelet.send(req);

      // A missing "supervisor" blob decodes to null.
      BAbstractSchedule ret = BNiagaraScheduleDeviceExt.getSupervisor(res);
      if( ret != null )
      {
        // Skipped when the remote side sent no schedule, yet the import still counts as executeOk.
        importSupervisor( ret );
      }

    
      executeOk();
    }
    catch (Exception x)
    {
      // This includes the IncompatibleVersionException that checkSendRequest throws on legacy
      // connections.
      executeFail(x);
    }
    finally
    {
      // conn stays null when the connection could not be opened, so no disengage is attempted.
      if (conn!=null) conn.disengage(this);
    }    
  }  
  
  /**
   * Is this import disabled or in fatal fault?
   */
  public boolean isUnoperational()
  {
    return isDisabled() || isFatalFault();
  }
  
  
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    // The action is queued on the station worker; with no station nothing runs, and the returned
    // future is null either way.
    BNiagaraStation station = (BNiagaraStation)this.getDevice();
    if( station != null )
    {
      station.getWorker().postAsync(new Invocation(this, action, arg, cx));
    }
    return null;
  }

/////////////////////////////////////////////////////////////////
// BISubLicenseable
/////////////////////////////////////////////////////////////////

  /**
   * Device ext is considered sub licenseable
   * @returns null if parent device is not sub licenseable
   */
  @Override
  public final String getLicenseKeyPrefix()
  {
    BDevice parentDevice = null;
    try
    {
      // If getDevice throws, the fallback walks up the parents to the nearest BDevice.
      parentDevice = this.getDevice();
    }
    catch(Exception e)
    {
      parentDevice = (BDevice)DrUtil.getParent( this,
                                                BDevice.TYPE );
    }

    // The parent's prefix is returned only when it is sub-licenseable.
    if( BISubLicenseable.isSubLicenseable( parentDevice ) )
    {
      return ((BISubLicenseable)parentDevice).getLicenseKeyPrefix();
    }
    return null;
  }
}
