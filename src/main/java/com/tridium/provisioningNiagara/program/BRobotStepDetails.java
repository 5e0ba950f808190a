package com.tridium.provisioningNiagara.program;

import com.tridium.nd.BNiagaraStation;
import com.tridium.program.BRobotResult;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRobotStepDetails holds the details of a robot step run on one station.
 *
 */
@NiagaraType
/*
 The ord of the BProvisioningRobot that was run on the remote station.
 */
@NiagaraProperty(
  name = "robotOrd",
  type = "baja:Ord",
  defaultValue = "BOrd.NULL",
  flags = Flags.READONLY
)
/*
 The return value of the BProvisioningRobot that was run on the remote station.
 */
@NiagaraProperty(
  name = "robotResult",
  type = "program:RobotResult",
  defaultValue = "new BRobotResult()",
  flags = Flags.READONLY
)
/*
 The source code of the robot that was run at the time of the execution.
 */
@NiagaraProperty(
  name = "robotSource",
  type = "String",
  defaultValue = "",
  flags = Flags.READONLY
)
public class BRobotStepDetails
  extends BDeviceStepDetails
{
////////////////////////////////////////////////////////////////
// Property "robotOrd"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code robotOrd} property.
   * The ord of the BProvisioningRobot that was run on the
   * remote station.
   * @see #getRobotOrd
   * @see #setRobotOrd
   */
  public static final Property robotOrd = newProperty(Flags.READONLY, BOrd.NULL, null);

  /**
   * Get the {@code robotOrd} property.
   * The ord of the BProvisioningRobot that was run on the
   * remote station.
   * @see #robotOrd
   */
  public BOrd getRobotOrd() { return (BOrd)get(robotOrd); }

  /**
   * Set the {@code robotOrd} property.
   * The ord of the BProvisioningRobot that was run on the
   * remote station.
   * @see #robotOrd
   */
  public void setRobotOrd(BOrd v) { set(robotOrd, v, null); }

////////////////////////////////////////////////////////////////
// Property "robotResult"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code robotResult} property.
   * The return value of the BProvisioningRobot that was run on
   * the remote station.
   * @see #getRobotResult
   * @see #setRobotResult
   */
  public static final Property robotResult = newProperty(Flags.READONLY, new BRobotResult(), null);

  /**
   * Get the {@code robotResult} property.
   * The return value of the BProvisioningRobot that was run on
   * the remote station.
   * @see #robotResult
   */
  public BRobotResult getRobotResult() { return (BRobotResult)get(robotResult); }

  /**
   * Set the {@code robotResult} property.
   * The return value of the BProvisioningRobot that was run on
   * the remote station.
   * @see #robotResult
   */
  public void setRobotResult(BRobotResult v) { set(robotResult, v, null); }

////////////////////////////////////////////////////////////////
// Property "robotSource"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code robotSource} property.
   * The source code of the robot that was run at the time of
   * the execution.
   * @see #getRobotSource
   * @see #setRobotSource
   */
  public static final Property robotSource = newProperty(Flags.READONLY, "", null);

  /**
   * Get the {@code robotSource} property.
   * The source code of the robot that was run at the time of
   * the execution.
   * @see #robotSource
   */
  public String getRobotSource() { return getString(robotSource); }

  /**
   * Set the {@code robotSource} property.
   * The source code of the robot that was run at the time of
   * the execution.
   * @see #robotSource
   */
  public void setRobotSource(String v) { setString(robotSource, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotStepDetails.class);

  /**
   * Needed for the type system to create instances. It leaves every property at its default.
   */
  public BRobotStepDetails() { }

  /**
   * Records the robot's ord and its source as they are when the details are created, so later
   * edits to the robot do not change what this record shows was run.
   */
  public BRobotStepDetails(BNiagaraStation station, BRobotJobStep jobStep)
  {
    super(station, jobStep);

    setRobotOrd(jobStep.getRobotOrd());
    // The ord is resolved against the station, so it must be reachable from the station's space,
    // and a robot that does not resolve fails here.
    BProvisioningRobot robot = jobStep.getRobot(station);
    setRobotSource(robot.getSource());
  }
}
