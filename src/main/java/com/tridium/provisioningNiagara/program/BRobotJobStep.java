/*
 * Runs the code of a BProvisioningRobot on each remote Niagara station targeted by a batch job and
 * records the outcome per station. makeDetails adds one hidden BRobotStepDetails per station.
 * doRun then checks the platform connection and the robot's module dependencies against the remote
 * platform. Only then does it open an engaged Fox session, call runRobot on the station's
 * ProgramService and store the result in those details. Encoding and decoding carry only robotOrd.
 */
package com.tridium.provisioningNiagara.program;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.program.BProgramService;
import com.tridium.program.BRobotCode;
import com.tridium.program.BRobotResult;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.io.BIEncodable;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BRobotJobStep provisions a device with a user robot.
 *
 */
@NiagaraType
/*
 The ord of the BProvisioningRobot that will be run on the remote station.
 */
@NiagaraProperty(
  name = "robotOrd",
  type = "baja:Ord",
  defaultValue = "BOrd.NULL",
  flags = Flags.READONLY
)
public class BRobotJobStep
  extends BDeviceJobStep
  implements BIEncodable
{
////////////////////////////////////////////////////////////////
// Property "robotOrd"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code robotOrd} property.
   * The ord of the BProvisioningRobot that will be run on the
   * remote station.
   * @see #getRobotOrd
   * @see #setRobotOrd
   */
  public static final Property robotOrd = newProperty(Flags.READONLY, BOrd.NULL, null);

  /**
   * Get the {@code robotOrd} property.
   * The ord of the BProvisioningRobot that will be run on the
   * remote station.
   * @see #robotOrd
   */
  public BOrd getRobotOrd() { return (BOrd)get(robotOrd); }

  /**
   * Set the {@code robotOrd} property.
   * The ord of the BProvisioningRobot that will be run on the
   * remote station.
   * @see #robotOrd
   */
  public void setRobotOrd(BOrd v) { set(robotOrd, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotJobStep.class);

  public BRobotJobStep()
  {
  }

  /**
   * Keeps the robot's ord in its component space; getRobot later resolves it against a base object
   * rather than holding the robot itself.
   */
  public BRobotJobStep(BProvisioningRobot robot)
  {
    setRobotOrd(robot.getOrdInSpace());
  }

  protected BDeviceStepDetails makeDetails(BDevice dev)
  {
    // The cast requires every device passed to this step to be a BNiagaraStation.
    BNiagaraStation station = (BNiagaraStation)dev;
    BRobotStepDetails details = new BRobotStepDetails(station, this);
    // The slot name is the station name escaped into a legal slot name, so one hidden details
    // child sits under this step for each station.
    add(SlotPath.escape(station.getStationName()), details, Flags.HIDDEN);

    return details;
  }

  @Override
  protected void doRun(BBatchJobService job,
                       BDeviceStepDetails details,
                       BDevice dev,
                       DeviceNetworkJobOp netOp)
    throws Exception
  {
    BPlatformConnection conn = (BPlatformConnection)dev.getMixIn(BPlatformConnection.TYPE);
    BDaemonSession session = conn.getDaemonSession();

    // The Niagara 4 test runs only when a session exists; a null session passes this check and the
    // unoperational check, then fails at the session == null test below.
    if (session != null && !(session.getHostProperties().isNiagara4()))
    {
      details.failed("provisioningNiagara", "RobotJobStep.axStation", new String[] { dev.getDisplayName(null) });
      details.complete(BJobState.failed);
      return;
    }

    if (conn.isUnoperational())
    {
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnoperational", new String[] {
        dev.getDisplayName(null), BFormat.getEncodedPattern(conn.getStatus()) });
      details.complete(BJobState.failed);
      return;
    }

    if (session == null)
    {
      details.failed("provisioningNiagara", "AbstractSoftwareStep.platformConnUnavailable", new String[] { dev.getDisplayName(null) });
      details.complete(BJobState.failed);
      return;
    }

    // Resolves robotOrd with the job as base, so the robot must be reachable from the job.
    BRobotCode robotCode = getRobot(job).getRobotCode();

    BRemoteDaemonPlatform remotePlatform = BRemoteDaemonPlatform.make(session, null, false);
    remotePlatform.checkSession();
    // Every module named by the robot code must be met by the remote platform; the first unmet one
    // fails the step before any Fox session is opened.
    for (String module : robotCode.parseDependencies())
    {
      BDependency dep = BDependency.forModule(module);
      if (!remotePlatform.meets(dep))
      {
        details.failed("provisioningNiagara", "RobotJobStep.unmetDependency", new String[] { dev.getDisplayName(null), module });
        details.complete(BJobState.failed);
        return;
      }
    }

    // The helper is bound to this device and its details, and it supplies the engaged Fox session
    // that the finally block disengages.
    ProvisioningConnectionUtil connUtil = new ProvisioningConnectionUtil(dev, details);
    try
    {
      BFoxSession foxSession = connUtil.getEngagedFoxSession();
      BProgramService progService = (BProgramService)BOrd.make("service:program:ProgramService").get(foxSession);
      progService.lease(1);
      // The result is stored on the details before it is checked, so a failed run still records
      // its result alongside the failure cause.
      BRobotResult result = progService.runRobot(robotCode);
      ((BRobotStepDetails)details).setRobotResult(result);


      // Only an explicit failure in the result marks the step failed here; on success doRun
      // returns without calling complete.
      if (!result.getSuccess())
      {
        details.failed("program", result.getFailCause());
        details.complete(BJobState.failed);
      }
    }
    finally
    {
      // Runs even when resolving the service or running the robot throws, so the Fox session is
      // always disengaged.
      connUtil.disengageFoxSession();
    }
  }

  /**
   * The ord is resolved relative to base, so the caller decides where the lookup starts: the job
   * in doRun, or the station when details are built.
   */
  protected BProvisioningRobot getRobot(BObject base) { return (BProvisioningRobot)getRobotOrd().get(base); }

////////////////////////////////////////////////////////////////
// UI (Presentation)
////////////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return ICON; }

  @Override
  public String toString(Context cx) { return getLexicon().getText("RobotJobStep.display"); }

////////////////////////////////////////////////////////////////
// BIEncodable
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // Only robotOrd is written, so decode can rebuild nothing beyond that ord.
    getRobotOrd().encode(out);
  }

  /**
   * Returns a new step holding the decoded ord and leaves this instance unchanged, so callers must
   * use the return value.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    BRobotJobStep step = new BRobotJobStep();
    BOrd ord = (BOrd)BOrd.DEFAULT.decode(in);
    step.setRobotOrd(ord);

    return step;
  }

  public String encodeToString() throws IOException
  {
    return getRobotOrd().encodeToString();
  }

  /**
   * The string form mirrors decode: a fresh step carrying only the ord parsed from str.
   */
  public BObject decodeFromString(String str) throws IOException
  {
    BRobotJobStep step = new BRobotJobStep();
    BOrd ord = (BOrd)BOrd.DEFAULT.decodeFromString(str);
    step.setRobotOrd(ord);

    return step;
  }

  private static final BIcon ICON = BIcon.std("script.png");
}
