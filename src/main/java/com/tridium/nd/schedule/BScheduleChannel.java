/*
 * Fox channel named "schedule" that serves "export", "import" and "learn" requests by handing them
 * to the schedule device ext of the connection's target station. Export needs admin write on the
 * matching import ext, and import needs admin read on the resolved schedule. A legacy (NiagaraAX)
 * connection refuses exports on receipt and imports on send. Permission errors are rethrown
 * without logging; other errors are logged with the ext path before being rethrown.
 */
package com.tridium.nd.schedule;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.IncompatibleVersionException;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.nd.BNiagaraStation;

import java.util.logging.Level;

import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

/**
 * Bridge channel for Niagara Driver Framework schedule 
 * interface.
 */
public class BScheduleChannel extends BFoxChannel
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /** Type for this object. */
  public static final Type TYPE = Sys.loadType(BScheduleChannel.class);

  // --------------------------------------------------------------------------
  // Construction
  // --------------------------------------------------------------------------

  /**
   * Constructor
   */
  public BScheduleChannel()
  {
    super("schedule");
  }

  // --------------------------------------------------------------------------
  // Accessors
  // --------------------------------------------------------------------------

  /**
   * Get the parent device ext.
   */
  public final BNiagaraScheduleDeviceExt getDeviceExt()
  {
    try
    {
    // A connection with no BNiagaraStation target throws inside the try block; the error is
    // printed and null is returned, which process() turns into an error.
    return ((BNiagaraStation)getConnection().getConnectionTarget(BNiagaraStation.class).orElseThrow(NullPointerException::new)).getSchedules();
    }
    catch(Exception e)
    {
      e.printStackTrace(System.err);
    }
    return null;
  }

  // --------------------------------------------------------------------------
  // Server
  // --------------------------------------------------------------------------

  /**
   * Reject exports arriving over a legacy connection.
   */
  public void checkProcess(FoxRequest req)
    throws Throwable
  {
    //legacy (NiagaraAX) stations cannot exchange the Niagara4 schedule document
    if(getConnection().session().isLegacyConnection() && req.command.equals("export"))
    {
      // Runs on the receiving side, so a legacy peer's export is refused before process() handles
      // it.
      throw new IncompatibleVersionException( "NiagaraAX station cannot export schedule to a Niagara4 station" ); 
    }
  }

  //Prevent imports over a legacy (NiagaraAX) connection
  @Override
  public void checkSendRequest(FoxRequest req)
    throws Exception
  {
    // Checked before sending; a legacy connection refuses only outgoing "import" requests, and
    // every other request goes on to the base check.
    if(getConnection().session().isLegacyConnection() && req.command.equals("import"))
    {
      throw new IncompatibleVersionException( "Niagara4 station cannot import schedule from a NiagaraAX station" );
    }
     
    super.checkSendRequest(req);
  }


  /**
   * Process the next message on this channel.
   */
  public FoxResponse process(FoxRequest req)
    throws Exception
  {
    try
    {
      BNiagaraScheduleDeviceExt dvt = getDeviceExt();  
      if (dvt == null)
        throw new IllegalStateException("Connection target station could not be resolved");
      FoxResponse res = new FoxResponse(req);
  
      String command = req.command;
      // The requester sends its supervisor schedule, which is applied to the local import ext
      // found by the same supervisor id.
      if (command.equals("export"))
      {
        String supId = BNiagaraScheduleDeviceExt.getSupervisorId(req);
        BScheduleImportExt ext = dvt.getExtForSupervisorId(supId);  
        BPermissions p = getPermissionsFor(ext);
        if (!p.hasAdminWrite())
        {
          throw new PermissionException( "User does not have permission to export schedule" );
        }  
        
        //  Execute the export of the received supervisor schedule and
        //  return the resulting subordinate version to the caller.
  
        BAbsTime ver = dvt.processExport( supId, BNiagaraScheduleDeviceExt.getSupervisor(req));
        // The reply carries the subordinate version returned by processExport, in the
        // "supervisorVersion" parameter.
        BNiagaraScheduleDeviceExt.setSubordinateVersion(res, ver);
      }
      else if (command.equals("import"))
      {
        String id = BNiagaraScheduleDeviceExt.getSupervisorId(req);
        // The supervisor id is resolved as an ord relative to the device ext, and permissions are
        // read from the component it resolves to.
        BPermissions p = getPermissionsFor(BOrd.make(id).resolve(dvt).get());
        if (!p.hasAdminRead())
        {
          throw new PermissionException( "User does not have permission to import schedule" );
        }
  
        // A missing "supervisorVersion" parameter gives BAbsTime.NULL.
        BAbsTime subVer = BNiagaraScheduleDeviceExt.getSubordinateVersion(req);
  
        BAbstractSchedule sch = null;
        //  Execute the import using the caller's subordinate version.

        sch = dvt.processImport(id, subVer);

        //only send a schedule back if processImport returned one
        if (sch != null)
        {
          // Legacy peers get the schedule encoded with BOG_VERSION_1; otherwise null leaves the
          // encoder's default version.
          Version bogVersion = getConnection().session().isLegacyConnection() ? ValueDocEncoder.BOG_VERSION_1 : null;
          BNiagaraScheduleDeviceExt.setSupervisor(res, sch, bogVersion ); 
        }
      }
      else
      if (command.equals("learn"))
      {
        // The learn table goes into the "table" blob, which the requester's discover() decodes
        // with decodeTable.
        BNiagaraScheduleDeviceExt.encode(res, getDeviceExt().processLearn());
       
      }  
      else
        throw new InvalidCommandException(command);
  
      return res;
    }
    catch(PermissionException pe)
    {
      // Rethrown separately so refused access is not logged as an error.
      throw pe;
    }
    catch (Exception x)
    {
      // The device ext is resolved again only to name its path in the log; if it cannot be
      // resolved, the error is rethrown without logging.
      BNiagaraScheduleDeviceExt s = getDeviceExt();
      if (s!=null)
      BNiagaraScheduleDeviceExt.log.log(Level.SEVERE, "Error receiving msg: " + s.toPathString(), x);
      throw x;
    }
  }
}
