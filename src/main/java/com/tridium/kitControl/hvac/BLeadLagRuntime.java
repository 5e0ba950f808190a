package com.tridium.kitControl.hvac;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Rotates a boolean output between up to 10 boolean outputs based on runtimes.
 *
 *
 **/
@NiagaraType
  /*
    The options for each slot of the control point
    */
@NiagaraProperty(
  name="facets",
  type="BFacets",
  defaultValue="BFacets.makeBoolean()"
)
  /*
    Input.  If feedback is unlinked, input has to change for outputs to change.
    */
@NiagaraProperty(
  name="in",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags=Flags.SUMMARY
)
  /*
    Number of control outputs
    */
@NiagaraProperty(
  name="numberOutputs",
  type="int",
  defaultValue="2",
  facets=@Facet("BFacets.makeInt(null, 2, 10)")
)
  /*
    Maximum runtime until rotating outputs
    */
@NiagaraProperty(
  name="maxRuntime",
  type="BRelTime",
  defaultValue="BRelTime.make(360000L)"
)
  /*
    Feedback "status" input from fan's VFD or electrical sensor.
    If feedback is linked, the input does not need to change to activate an output.
    If feedback is linked, a new output will be activated if feedback is
    not true by "feedbackDelay" when an output is activated.
    */
@NiagaraProperty(
  name="feedback",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags=Flags.SUMMARY | Flags.TRANSIENT
)
  /*
    Delay for feedback inputs
    */
@NiagaraProperty(
  name="feedbackDelay",
  type="BRelTime",
  defaultValue="BRelTime.make(5000L)"
)
  /*
    Length of time to wait after feedback failure to clear an alarm
    */
@NiagaraProperty(
  name="clearAlarmTime",
  type="BRelTime",
  defaultValue="BRelTime.makeHours(1)"
)
  /*
    Outputs A-J.  Can only have "numberOutputs" outputs active
    at a time.
    */
@NiagaraProperty(
  name="outA",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.SUMMARY | Flags.TRANSIENT
)
@NiagaraProperty(
  name="outB",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.SUMMARY | Flags.TRANSIENT
)
@NiagaraProperty(
  name="outC",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
@NiagaraProperty(
  name="outD",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
@NiagaraProperty(
  name="outE",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
@NiagaraProperty(
  name="outF",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
@NiagaraProperty(
  name="outG",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
@NiagaraProperty(
  name="outH",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
@NiagaraProperty(
  name="outI",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
@NiagaraProperty(
  name="outJ",
  type="BStatusBoolean",
  defaultValue="new BStatusBoolean()",
  flags= Flags.TRANSIENT
)
/*
    Current runtime of output A-J
    */
@NiagaraProperty(
  name="runtimeA",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.SUMMARY | Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeB",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.SUMMARY | Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeC",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeD",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeE",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeF",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeG",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeH",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeI",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
@NiagaraProperty(
  name="runtimeJ",
  type="BRelTime",
  defaultValue="BRelTime.make(0L)",
  flags=Flags.TRANSIENT
)
/*
Called when the max runtime is reached
*/
@NiagaraAction(
  name="rotateTimerExpired",
  flags=Flags.HIDDEN
)
/*
Called when the feedback doesn't come back (if the feedback input is linked)
*/
@NiagaraAction(
  name="feedbackTimerExpired",
  flags=Flags.HIDDEN
)
  /*
    Called to clear an alarm before the Clear Alarm Time
    */
@NiagaraAction(
  name="clearAlarmState"
)
public class BLeadLagRuntime extends BComponent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "facets"

  /**
   * Slot for the {@code facets} property.
   * The options for each slot of the control point
   * @see #getFacets
   * @see #setFacets
   */
  public static final Property facets = newProperty(0, BFacets.makeBoolean(),null);

  /**
   * Get the {@code facets} property.
   * The options for each slot of the control point
   * @see #facets
   */
  public BFacets getFacets() { return (BFacets)get(facets); }

  /**
   * Set the {@code facets} property.
   * The options for each slot of the control point
   * @see #facets
   */
  public void setFacets(BFacets v) { set(facets,v,null); }

  //endregion Property "facets"

  //region Property "in"

  /**
   * Slot for the {@code in} property.
   * Input.  If feedback is unlinked, input has to change for outputs to change.
   * @see #getIn
   * @see #setIn
   */
  public static final Property in = newProperty(Flags.SUMMARY,new BStatusBoolean(),null);

  /**
   * Get the {@code in} property.
   * Input.  If feedback is unlinked, input has to change for outputs to change.
   * @see #in
   */
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }

  /**
   * Set the {@code in} property.
   * Input.  If feedback is unlinked, input has to change for outputs to change.
   * @see #in
   */
  public void setIn(BStatusBoolean v) { set(in,v,null); }

  //endregion Property "in"

  //region Property "numberOutputs"
  
  /**
   * Slot for the {@code numberOutputs} property.
   * Number of control outputs
   * @see #getNumberOutputs
   * @see #setNumberOutputs
   */
  public static final Property numberOutputs = newProperty(0,2,BFacets.makeInt(null, 2, 10));
  
  /**
   * Get the {@code numberOutputs} property.
   * Number of control outputs
   * @see #numberOutputs
   */
  public int getNumberOutputs() { return getInt(numberOutputs); }
  
  /**
   * Set the {@code numberOutputs} property.
   * Number of control outputs
   * @see #numberOutputs
   */
  public void setNumberOutputs(int v) { setInt(numberOutputs,v,null); }
  
  //endregion Property "numberOutputs"
  
  //region Property "maxRuntime"
  
  /**
   * Slot for the {@code maxRuntime} property.
   * Maximum runtime until rotating outputs
   * @see #getMaxRuntime
   * @see #setMaxRuntime
   */
  public static final Property maxRuntime = newProperty(0,BRelTime.make(360000L),null);
  
  /**
   * Get the {@code maxRuntime} property.
   * Maximum runtime until rotating outputs
   * @see #maxRuntime
   */
  public BRelTime getMaxRuntime() { return (BRelTime)get(maxRuntime); }
  
  /**
   * Set the {@code maxRuntime} property.
   * Maximum runtime until rotating outputs
   * @see #maxRuntime
   */
  public void setMaxRuntime(BRelTime v) { set(maxRuntime,v,null); }
  
  //endregion Property "maxRuntime"
  
  //region Property "feedback"
  
  /**
   * Slot for the {@code feedback} property.
   * Feedback "status" input from fan's VFD or electrical sensor.
   * If feedback is linked, the input does not need to change to activate an output.
   * If feedback is linked, a new output will be activated if feedback is
   * not true by "feedbackDelay" when an output is activated.
   * @see #getFeedback
   * @see #setFeedback
   */
  public static final Property feedback = newProperty(Flags.SUMMARY|Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code feedback} property.
   * Feedback "status" input from fan's VFD or electrical sensor.
   * If feedback is linked, the input does not need to change to activate an output.
   * If feedback is linked, a new output will be activated if feedback is
   * not true by "feedbackDelay" when an output is activated.
   * @see #feedback
   */
  public BStatusBoolean getFeedback() { return (BStatusBoolean)get(feedback); }
  
  /**
   * Set the {@code feedback} property.
   * Feedback "status" input from fan's VFD or electrical sensor.
   * If feedback is linked, the input does not need to change to activate an output.
   * If feedback is linked, a new output will be activated if feedback is
   * not true by "feedbackDelay" when an output is activated.
   * @see #feedback
   */
  public void setFeedback(BStatusBoolean v) { set(feedback,v,null); }
  
  //endregion Property "feedback"
  
  //region Property "feedbackDelay"
  
  /**
   * Slot for the {@code feedbackDelay} property.
   * Delay for feedback inputs
   * @see #getFeedbackDelay
   * @see #setFeedbackDelay
   */
  public static final Property feedbackDelay = newProperty(0,BRelTime.make(5000L),null);
  
  /**
   * Get the {@code feedbackDelay} property.
   * Delay for feedback inputs
   * @see #feedbackDelay
   */
  public BRelTime getFeedbackDelay() { return (BRelTime)get(feedbackDelay); }
  
  /**
   * Set the {@code feedbackDelay} property.
   * Delay for feedback inputs
   * @see #feedbackDelay
   */
  public void setFeedbackDelay(BRelTime v) { set(feedbackDelay,v,null); }
  
  //endregion Property "feedbackDelay"
  
  //region Property "clearAlarmTime"
  
  /**
   * Slot for the {@code clearAlarmTime} property.
   * Length of time to wait after feedback failure to clear an alarm
   * @see #getClearAlarmTime
   * @see #setClearAlarmTime
   */
  public static final Property clearAlarmTime = newProperty(0,BRelTime.makeHours(1),null);
  
  /**
   * Get the {@code clearAlarmTime} property.
   * Length of time to wait after feedback failure to clear an alarm
   * @see #clearAlarmTime
   */
  public BRelTime getClearAlarmTime() { return (BRelTime)get(clearAlarmTime); }
  
  /**
   * Set the {@code clearAlarmTime} property.
   * Length of time to wait after feedback failure to clear an alarm
   * @see #clearAlarmTime
   */
  public void setClearAlarmTime(BRelTime v) { set(clearAlarmTime,v,null); }
  
  //endregion Property "clearAlarmTime"
  
  //region Property "outA"
  
  /**
   * Slot for the {@code outA} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutA
   * @see #setOutA
   */
  public static final Property outA = newProperty(Flags.SUMMARY|Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outA} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outA
   */
  public BStatusBoolean getOutA() { return (BStatusBoolean)get(outA); }
  
  /**
   * Set the {@code outA} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outA
   */
  public void setOutA(BStatusBoolean v) { set(outA,v,null); }
  
  //endregion Property "outA"
  
  //region Property "outB"
  
  /**
   * Slot for the {@code outB} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutB
   * @see #setOutB
   */
  public static final Property outB = newProperty(Flags.SUMMARY|Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outB} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outB
   */
  public BStatusBoolean getOutB() { return (BStatusBoolean)get(outB); }
  
  /**
   * Set the {@code outB} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outB
   */
  public void setOutB(BStatusBoolean v) { set(outB,v,null); }
  
  //endregion Property "outB"
  
  //region Property "outC"
  
  /**
   * Slot for the {@code outC} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutC
   * @see #setOutC
   */
  public static final Property outC = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outC} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outC
   */
  public BStatusBoolean getOutC() { return (BStatusBoolean)get(outC); }
  
  /**
   * Set the {@code outC} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outC
   */
  public void setOutC(BStatusBoolean v) { set(outC,v,null); }
  
  //endregion Property "outC"
  
  //region Property "outD"
  
  /**
   * Slot for the {@code outD} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutD
   * @see #setOutD
   */
  public static final Property outD = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outD} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outD
   */
  public BStatusBoolean getOutD() { return (BStatusBoolean)get(outD); }
  
  /**
   * Set the {@code outD} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outD
   */
  public void setOutD(BStatusBoolean v) { set(outD,v,null); }
  
  //endregion Property "outD"
  
  //region Property "outE"
  
  /**
   * Slot for the {@code outE} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutE
   * @see #setOutE
   */
  public static final Property outE = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outE} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outE
   */
  public BStatusBoolean getOutE() { return (BStatusBoolean)get(outE); }
  
  /**
   * Set the {@code outE} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outE
   */
  public void setOutE(BStatusBoolean v) { set(outE,v,null); }
  
  //endregion Property "outE"
  
  //region Property "outF"
  
  /**
   * Slot for the {@code outF} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutF
   * @see #setOutF
   */
  public static final Property outF = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outF} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outF
   */
  public BStatusBoolean getOutF() { return (BStatusBoolean)get(outF); }
  
  /**
   * Set the {@code outF} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outF
   */
  public void setOutF(BStatusBoolean v) { set(outF,v,null); }
  
  //endregion Property "outF"
  
  //region Property "outG"
  
  /**
   * Slot for the {@code outG} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutG
   * @see #setOutG
   */
  public static final Property outG = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outG} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outG
   */
  public BStatusBoolean getOutG() { return (BStatusBoolean)get(outG); }
  
  /**
   * Set the {@code outG} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outG
   */
  public void setOutG(BStatusBoolean v) { set(outG,v,null); }
  
  //endregion Property "outG"
  
  //region Property "outH"
  
  /**
   * Slot for the {@code outH} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutH
   * @see #setOutH
   */
  public static final Property outH = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outH} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outH
   */
  public BStatusBoolean getOutH() { return (BStatusBoolean)get(outH); }
  
  /**
   * Set the {@code outH} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outH
   */
  public void setOutH(BStatusBoolean v) { set(outH,v,null); }
  
  //endregion Property "outH"
  
  //region Property "outI"
  
  /**
   * Slot for the {@code outI} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutI
   * @see #setOutI
   */
  public static final Property outI = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outI} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outI
   */
  public BStatusBoolean getOutI() { return (BStatusBoolean)get(outI); }
  
  /**
   * Set the {@code outI} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outI
   */
  public void setOutI(BStatusBoolean v) { set(outI,v,null); }
  
  //endregion Property "outI"
  
  //region Property "outJ"
  
  /**
   * Slot for the {@code outJ} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #getOutJ
   * @see #setOutJ
   */
  public static final Property outJ = newProperty(Flags.TRANSIENT,new BStatusBoolean(),null);
  
  /**
   * Get the {@code outJ} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outJ
   */
  public BStatusBoolean getOutJ() { return (BStatusBoolean)get(outJ); }
  
  /**
   * Set the {@code outJ} property.
   * Outputs A-J.  Can only have "numberOutputs" outputs active
   * at a time.
   * @see #outJ
   */
  public void setOutJ(BStatusBoolean v) { set(outJ,v,null); }
  
  //endregion Property "outJ"
  
  //region Property "runtimeA"
  
  /**
   * Slot for the {@code runtimeA} property.
   * Current runtime of output A-J
   * @see #getRuntimeA
   * @see #setRuntimeA
   */
  public static final Property runtimeA = newProperty(Flags.SUMMARY|Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeA} property.
   * Current runtime of output A-J
   * @see #runtimeA
   */
  public BRelTime getRuntimeA() { return (BRelTime)get(runtimeA); }
  
  /**
   * Set the {@code runtimeA} property.
   * Current runtime of output A-J
   * @see #runtimeA
   */
  public void setRuntimeA(BRelTime v) { set(runtimeA,v,null); }
  
  //endregion Property "runtimeA"
  
  //region Property "runtimeB"
  
  /**
   * Slot for the {@code runtimeB} property.
   * Current runtime of output A-J
   * @see #getRuntimeB
   * @see #setRuntimeB
   */
  public static final Property runtimeB = newProperty(Flags.SUMMARY|Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeB} property.
   * Current runtime of output A-J
   * @see #runtimeB
   */
  public BRelTime getRuntimeB() { return (BRelTime)get(runtimeB); }
  
  /**
   * Set the {@code runtimeB} property.
   * Current runtime of output A-J
   * @see #runtimeB
   */
  public void setRuntimeB(BRelTime v) { set(runtimeB,v,null); }
  
  //endregion Property "runtimeB"
  
  //region Property "runtimeC"
  
  /**
   * Slot for the {@code runtimeC} property.
   * Current runtime of output A-J
   * @see #getRuntimeC
   * @see #setRuntimeC
   */
  public static final Property runtimeC = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeC} property.
   * Current runtime of output A-J
   * @see #runtimeC
   */
  public BRelTime getRuntimeC() { return (BRelTime)get(runtimeC); }
  
  /**
   * Set the {@code runtimeC} property.
   * Current runtime of output A-J
   * @see #runtimeC
   */
  public void setRuntimeC(BRelTime v) { set(runtimeC,v,null); }
  
  //endregion Property "runtimeC"
  
  //region Property "runtimeD"
  
  /**
   * Slot for the {@code runtimeD} property.
   * Current runtime of output A-J
   * @see #getRuntimeD
   * @see #setRuntimeD
   */
  public static final Property runtimeD = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeD} property.
   * Current runtime of output A-J
   * @see #runtimeD
   */
  public BRelTime getRuntimeD() { return (BRelTime)get(runtimeD); }
  
  /**
   * Set the {@code runtimeD} property.
   * Current runtime of output A-J
   * @see #runtimeD
   */
  public void setRuntimeD(BRelTime v) { set(runtimeD,v,null); }
  
  //endregion Property "runtimeD"
  
  //region Property "runtimeE"
  
  /**
   * Slot for the {@code runtimeE} property.
   * Current runtime of output A-J
   * @see #getRuntimeE
   * @see #setRuntimeE
   */
  public static final Property runtimeE = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeE} property.
   * Current runtime of output A-J
   * @see #runtimeE
   */
  public BRelTime getRuntimeE() { return (BRelTime)get(runtimeE); }
  
  /**
   * Set the {@code runtimeE} property.
   * Current runtime of output A-J
   * @see #runtimeE
   */
  public void setRuntimeE(BRelTime v) { set(runtimeE,v,null); }
  
  //endregion Property "runtimeE"
  
  //region Property "runtimeF"
  
  /**
   * Slot for the {@code runtimeF} property.
   * Current runtime of output A-J
   * @see #getRuntimeF
   * @see #setRuntimeF
   */
  public static final Property runtimeF = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeF} property.
   * Current runtime of output A-J
   * @see #runtimeF
   */
  public BRelTime getRuntimeF() { return (BRelTime)get(runtimeF); }
  
  /**
   * Set the {@code runtimeF} property.
   * Current runtime of output A-J
   * @see #runtimeF
   */
  public void setRuntimeF(BRelTime v) { set(runtimeF,v,null); }
  
  //endregion Property "runtimeF"
  
  //region Property "runtimeG"
  
  /**
   * Slot for the {@code runtimeG} property.
   * Current runtime of output A-J
   * @see #getRuntimeG
   * @see #setRuntimeG
   */
  public static final Property runtimeG = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeG} property.
   * Current runtime of output A-J
   * @see #runtimeG
   */
  public BRelTime getRuntimeG() { return (BRelTime)get(runtimeG); }
  
  /**
   * Set the {@code runtimeG} property.
   * Current runtime of output A-J
   * @see #runtimeG
   */
  public void setRuntimeG(BRelTime v) { set(runtimeG,v,null); }
  
  //endregion Property "runtimeG"
  
  //region Property "runtimeH"
  
  /**
   * Slot for the {@code runtimeH} property.
   * Current runtime of output A-J
   * @see #getRuntimeH
   * @see #setRuntimeH
   */
  public static final Property runtimeH = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeH} property.
   * Current runtime of output A-J
   * @see #runtimeH
   */
  public BRelTime getRuntimeH() { return (BRelTime)get(runtimeH); }
  
  /**
   * Set the {@code runtimeH} property.
   * Current runtime of output A-J
   * @see #runtimeH
   */
  public void setRuntimeH(BRelTime v) { set(runtimeH,v,null); }
  
  //endregion Property "runtimeH"
  
  //region Property "runtimeI"
  
  /**
   * Slot for the {@code runtimeI} property.
   * Current runtime of output A-J
   * @see #getRuntimeI
   * @see #setRuntimeI
   */
  public static final Property runtimeI = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeI} property.
   * Current runtime of output A-J
   * @see #runtimeI
   */
  public BRelTime getRuntimeI() { return (BRelTime)get(runtimeI); }
  
  /**
   * Set the {@code runtimeI} property.
   * Current runtime of output A-J
   * @see #runtimeI
   */
  public void setRuntimeI(BRelTime v) { set(runtimeI,v,null); }
  
  //endregion Property "runtimeI"
  
  //region Property "runtimeJ"
  
  /**
   * Slot for the {@code runtimeJ} property.
   * Current runtime of output A-J
   * @see #getRuntimeJ
   * @see #setRuntimeJ
   */
  public static final Property runtimeJ = newProperty(Flags.TRANSIENT,BRelTime.make(0L),null);
  
  /**
   * Get the {@code runtimeJ} property.
   * Current runtime of output A-J
   * @see #runtimeJ
   */
  public BRelTime getRuntimeJ() { return (BRelTime)get(runtimeJ); }
  
  /**
   * Set the {@code runtimeJ} property.
   * Current runtime of output A-J
   * @see #runtimeJ
   */
  public void setRuntimeJ(BRelTime v) { set(runtimeJ,v,null); }
  
  //endregion Property "runtimeJ"
  
  //region Action "rotateTimerExpired"
  
  /**
   * Slot for the {@code rotateTimerExpired} action.
   * Called when the max runtime is reached
   * @see #rotateTimerExpired()
   */
  public static final Action rotateTimerExpired = newAction(Flags.HIDDEN,null);
  
  /**
   * Invoke the {@code rotateTimerExpired} action.
   * Called when the max runtime is reached
   * @see #rotateTimerExpired
   */
  public void rotateTimerExpired() { invoke(rotateTimerExpired,null,null); }
  
  //endregion Action "rotateTimerExpired"
  
  //region Action "feedbackTimerExpired"
  
  /**
   * Slot for the {@code feedbackTimerExpired} action.
   * Called when the feedback doesn't come back (if the feedback input is linked)
   * @see #feedbackTimerExpired()
   */
  public static final Action feedbackTimerExpired = newAction(Flags.HIDDEN,null);
  
  /**
   * Invoke the {@code feedbackTimerExpired} action.
   * Called when the feedback doesn't come back (if the feedback input is linked)
   * @see #feedbackTimerExpired
   */
  public void feedbackTimerExpired() { invoke(feedbackTimerExpired,null,null); }
  
  //endregion Action "feedbackTimerExpired"
  
  //region Action "clearAlarmState"
  
  /**
   * Slot for the {@code clearAlarmState} action.
   * Called to clear an alarm before the Clear Alarm Time
   * @see #clearAlarmState()
   */
  public static final Action clearAlarmState = newAction(0,null);
  
  /**
   * Invoke the {@code clearAlarmState} action.
   * Called to clear an alarm before the Clear Alarm Time
   * @see #clearAlarmState
   */
  public void clearAlarmState() { invoke(clearAlarmState,null,null); }
  
  //endregion Action "clearAlarmState"
  
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLeadLagRuntime.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  @Override public void started() { initNumberOutputs(); }

  // The input is latched into currentIn at steady state. The timer actions test this field, not
  // the live slot.
  public void atSteadyState() { currentIn = getIn().getValue(); calculate();	}

                  
  /**
   * Handle change of properties
   */
  @Override
  public void changed(Property p, Context cx)
  {
  	// The slot flags are updated even while the component is not running, so hidden or shown
  	// outputs match the configured count right away.
  	if (p == numberOutputs) initNumberOutputs();
  	// Nothing past this point switches outputs before the component is running. atSteadyState
  	// performs the first calculation instead.
  	if (!isRunning()) return;
  	
	if (p == in)
	{
		// currentIn is the value that the timer actions check. It must be updated before
		// calculate() runs.
		currentIn = getIn().getValue();
		calculate();
	}
	else
	if (p == feedback)
	{
		/*-
		if there is a flag to start the device
			if feedback flag is inactive
				if flag hasn't been active for the feedback delay
					mark alarm
					start next device
		-*/
		if (!currentIn) return;
		// Only a false feedback while the input is on can trigger failover here. A true feedback,
		// or a false one arriving before feedbackDelay has elapsed, is ignored.
		if (getFeedback().getValue()) return;
		// While the feedback timer is still pending, the device is still inside its start-up grace
		// period. Failover is left to doFeedbackTimerExpired.
		if (feedbackTimerActive) return;
		
		// The alarm must be set before startOutput runs. It marks the output that is on now, and
		// startOutput then skips that output when choosing the next one.
		setCurrentOutputAlarm(true);
		// Runtimes are reread so that the output just alarmed, which is still on, counts as
		// Long.MAX_VALUE and cannot win.
		getRuntimes();
		startOutput();
	}
  }

/*-------------------------------
  Initialization methods
-------------------------------*/
  public void initNumberOutputs()
  {
  	// numOutputs bounds every loop over the outputs. Its facets limit it to 2 through 10, which
  	// keeps indexes within runtimes[] and the ten output slots.
  	numOutputs = getNumberOutputs();
  	for (int i=0; i<10; ++i)
  	{
  		int setFlags;
  		// Slots beyond the configured count are hidden, but they stay transient, like the visible
  		// ones.
  		if (i >= numOutputs) setFlags = Flags.HIDDEN | Flags.TRANSIENT;
  		else 
  		setFlags = Flags.SUMMARY | Flags.TRANSIENT;
  		if (i >= numOutputs) getStatusOutput(i).setValue(false);
  		
  		switch (i)
  		{
	        // Outputs are read-only so that only this component drives them. Runtime slots stay
	        // writable because they are meant to be linked.
	        case 0: initSlot("outA", setFlags | Flags.READONLY);
	        		initSlot("runtimeA", setFlags);
	        		break;
	        case 1: initSlot("outB", setFlags | Flags.READONLY);
					initSlot("runtimeB", setFlags);
	        		break;
	        case 2: initSlot("outC", setFlags | Flags.READONLY); 
	        		initSlot("runtimeC", setFlags);
	        		break;
	        case 3: initSlot("outD", setFlags | Flags.READONLY); 
					initSlot("runtimeD", setFlags);
	        		break;
	        case 4: initSlot("outE", setFlags | Flags.READONLY); 
					initSlot("runtimeE", setFlags);
	        		break;
	        case 5: initSlot("outF", setFlags | Flags.READONLY); 
					initSlot("runtimeF", setFlags);
	        		break;
	        case 6: initSlot("outG", setFlags | Flags.READONLY); 
					initSlot("runtimeG", setFlags);
	        		break;
	        case 7: initSlot("outH", setFlags | Flags.READONLY); 
					initSlot("runtimeH", setFlags);
	        		break;
	        case 8: initSlot("outI", setFlags | Flags.READONLY); 
					initSlot("runtimeI", setFlags);
	        		break;
	        case 9: initSlot("outJ", setFlags | Flags.READONLY); 
					initSlot("runtimeJ", setFlags);
	        		break;
  		}
  	}
  }
  
  // Set the flags of a slot, hide errors
  void initSlot(String slot, int flags)
  {
  	// A failure to set the flags is ignored. In that case the slot keeps whatever flags it had
  	// before.
  	try { setFlags(getSlot(slot), flags, null);	}
  	catch (Exception e) { }
  }

  /**
   * Called when the action is clicked
   */
  public void doClearAlarmState()
  {
  	// Cancelling the pending clear ticket lets the next alarm schedule a fresh full clearAlarmTime
  	// period.
  	if (alarmClearTicket != null)
  	{
  		alarmClearTicket.cancel();
  		alarmClearTicket = null;
  	}
  	
  	// Only the first numOutputs outputs are cleared. Outputs beyond that count keep their status.
  	for (int i=0; i<numOutputs; ++i)
  		getStatusOutput(i).setStatusInAlarm(false);
  }
  
  /**
   * Called when a fan has run past the max runtime
   */
  public void doRotateTimerExpired()
  {
  	// The ticket is not always cancelled before it fires, so the live input is checked again.
  	// Rotation happens only while the input is on.
  	if (!currentIn) return;	// verify input hasn't changed
  	
  	// Runtimes must be refreshed before selection, because the running output's value only turns
  	// into Long.MAX_VALUE once it is reread while on.
  	getRuntimes();

  	startOutput();
  }
  
  /**
   * Called when a fan has not returned feedback
   */
  public void doFeedbackTimerExpired()
  {
  	// This is cleared first so that a later false feedback, handled in changed(), can trigger
  	// failover directly even if this method returns early.
  	feedbackTimerActive = false;
  	
	if (!currentIn) return;	// verify input hasn't changed
	// Without a linked feedback there is nothing to check.
	if (getLinks(feedback) == null || getLinks(feedback).length == 0) return;
	// If feedback arrived in time, no alarm is raised and the current output keeps running.
	if (getFeedback().getValue()) return;
	
	// This alarms whichever outputs are on now, then picks the least-run output that is not in
	// alarm.
	setCurrentOutputAlarm(true);
	
	getRuntimes();
	startOutput();
  }
  
  /**
   * Calculate the output
   */
  void calculate()
  {
  	// Runtimes are refreshed on every calculation, even when no output is started, so that
  	// runtimes[] stays current for the timer actions.
  	getRuntimes();
  	if (currentIn)
  	{
  		// wasOn makes a repeated true input do nothing. A new output is chosen only on an
  		// off-to-on transition.
  		if (!wasOn)
  		{
  			startOutput();
  			wasOn = true;
  		}
  	}
  	else
  	{
  		if (wasOn)
  		{
  			// Pending timers are cancelled only on the on-to-off transition, so their expiry
  			// cannot restart an output after the input goes false.
  			if (rotateTicket != null) rotateTicket.cancel(); 
  			if (feedbackTicket != null) feedbackTicket.cancel();
  			wasOn = false;
  		}
  		// This runs on every false input, not only on transitions, so all outputs are driven off
  		// each time.
  		stopOutput();
  	}
  }
  
  /**
   * Loop through all the outputs and get the runtimes
   */
  void getRuntimes()
  {
  	for (int i=0; i<numOutputs; ++i)
  	{
  		// Only a linked runtime on an output that is currently off counts as a candidate. Every
  		// other slot gets Long.MAX_VALUE, so an output that is already on never wins the next
  		// rotation. For example, with A on, B at 3600000 ms and C at 1200000 ms, the candidates
  		// are {MAX, 3600000, 1200000} and C is chosen.
  		if (isRuntimeLinked(i) && !getOutValue(i))
  			runtimes[i] = getRuntime(i);
  		else runtimes[i] = Long.MAX_VALUE;
  	}
  }
  
  /**
   * Get the runtime requested
   */
  long getRuntime(int index)
  {
  	// Indexes outside 0 through 9 return Long.MAX_VALUE, so they can never be selected.
  	switch(index)
  	{
  		case 0: return getRuntimeA().getMillis();
  		case 1: return getRuntimeB().getMillis();
  		case 2: return getRuntimeC().getMillis();
  		case 3: return getRuntimeD().getMillis();
  		case 4: return getRuntimeE().getMillis();
  		case 5: return getRuntimeF().getMillis();
  		case 6: return getRuntimeG().getMillis();
  		case 7: return getRuntimeH().getMillis();
  		case 8: return getRuntimeI().getMillis();
  		case 9: return getRuntimeJ().getMillis();
  	}
  	return Long.MAX_VALUE;
  }
  
  /**
   * Get the current value of the requested output
   */
  boolean getOutValue(int index)
  {
  	// Indexes outside 0 through 9 read as off.
  	switch(index)
  	{
  		case 0: return getOutA().getValue();
  		case 1: return getOutB().getValue();
  		case 2: return getOutC().getValue();
  		case 3: return getOutD().getValue();
  		case 4: return getOutE().getValue();
  		case 5: return getOutF().getValue();
  		case 6: return getOutG().getValue();
  		case 7: return getOutH().getValue();
  		case 8: return getOutI().getValue();
  		case 9: return getOutJ().getValue();
  	}
  	return false;
  }
  
  /**
   * Is the runtime slot linked?
   */
  boolean isRuntimeLinked(int index)
  {
  	// This stays null for an index outside 0 through 9, which is reported as not linked.
  	BLink[] links = null;
  	switch(index)
  	{
  		case 0: links = getLinks(runtimeA); 
  				break;
  		case 1: links = getLinks(runtimeB); 
  				break;
  		case 2: links = getLinks(runtimeC); 
		  		break;
  		case 3: links = getLinks(runtimeD); 
		  		break;
  		case 4: links = getLinks(runtimeE); 
		  		break;
  		case 5: links = getLinks(runtimeF); 
		  		break;
  		case 6: links = getLinks(runtimeG); 
		  		break;
  		case 7: links = getLinks(runtimeH); 
		  		break;
  		case 8: links = getLinks(runtimeI); 
		  		break;
  		case 9: links = getLinks(runtimeJ); 
		  		break;
  	}
	// A runtime slot without a link is treated as having no runtime source. Its output is then
	// picked only when no linked output that is off and not in alarm is left.
	if (links == null) return false;
  	return (links.length != 0);
  }
  
  /**
   * Find the fan with least runtime to start
   */
  void startOutput()
  {
  	long minRuntime = Long.MAX_VALUE;
  	// If every output is in alarm, index stays -1 and all outputs are switched off.
  	int index = -1;
  	for (int i=0; i<numOutputs; ++i)
  	{
  		// Outputs in alarm are skipped so that a device which failed its feedback check is not
  		// picked again until its alarm is cleared.
  		if (getStatusOutput(i).getStatus().isAlarm()) continue;
  		// The comparison is strictly less-than, so on equal runtimes the lowest index wins. Among
  		// slots holding Long.MAX_VALUE (no runtime linked, or on), one that is off replaces one
  		// that is on.
  		if (index < 0 || runtimes[i] < minRuntime || getOutValue(index))
  		{
  			minRuntime = runtimes[i];
  			index = i;
  		}
  	}
  	
  	// The chosen output among the first numOutputs is set true and all the others false. Outputs
  	// at or beyond numOutputs are left untouched.
  	for (int i=0; i<numOutputs; ++i)
  		getStatusOutput(i).setValue(index == i);
  	
  	// Both timers restart on every selection. The rotate timer fires after maxRuntime (default
  	// 360000 ms, which is 6 minutes). The feedback timer fires after feedbackDelay (default 5000
  	// ms).
  	startRotateTimer();
  	startFeedbackTimer();
  }
  
  /**
   * Fetch the appropriate output property
   */
  BStatusBoolean getStatusOutput(int index)
  {
  	switch(index)
  	{
  		case 0: return getOutA();
  		case 1: return getOutB();
  		case 2: return getOutC();
  		case 3: return getOutD();
  		case 4: return getOutE();
  		case 5: return getOutF();
  		case 6: return getOutG();
  		case 7: return getOutH();
  		case 8: return getOutI();
  		case 9: return getOutJ();
  		// Out-of-range indexes are clamped: negative values map to A and values above 9 map to J.
  		default: if (index < 0) return getOutA(); else return getOutJ();
  	}
  }
  
  /**
   * Set all active fans to alarm state
   */
  void setCurrentOutputAlarm(boolean alarm)
  {
  	// The clear timer is scheduled before the outputs are marked. It is scheduled even if no
  	// output is currently on.
  	if (alarm) startAlarmClearTimer();
  	for (int i=0; i<numOutputs; ++i)
  	{
  		BStatusBoolean currentOut = getStatusOutput(i);
  		// Only outputs that are currently on are marked. Outputs that are off keep their alarm
  		// status.
  		if (currentOut.getValue()) 
  			currentOut.setStatusInAlarm(alarm);
  	}
  }
  
  /**
   * All outputs off
   */
  void stopOutput()
  {
  	for (int i=0; i<numOutputs; ++i)
  		getStatusOutput(i).setValue(false);
  }
  
  /**
   * Start alarm clear timer
   */
  void startAlarmClearTimer()
  {
  	BRelTime clearTime = getClearAlarmTime();
  	// A clearAlarmTime of zero disables automatic clearing. The alarm then stays until
  	// clearAlarmState is invoked.
  	if (clearTime.getMillis() == 0) return;
  	// A pending clear ticket is not rescheduled, so repeated failures do not extend the clear
  	// time. Clearing happens clearAlarmTime after the first failure.
  	if (alarmClearTicket == null)
  		alarmClearTicket = Clock.schedule(this, clearTime, clearAlarmState, null);
  }
  
  /**
   * Start rotate timer
   */
  void startRotateTimer()
  {
  	// The previous ticket is cancelled so that only one rotate timer is ever pending.
  	if (rotateTicket != null) rotateTicket.cancel();
  	rotateTicket = Clock.schedule(this, getMaxRuntime(), rotateTimerExpired, null);
  }
  
  /**
   * Start feedback timer
   */
  void startFeedbackTimer()
  {
  	// The previous ticket is cancelled so that only one feedback timer is ever pending.
  	if (feedbackTicket != null) feedbackTicket.cancel();
  	// The flag is set before scheduling, which opens the grace period that changed() respects.
  	feedbackTimerActive = true;
  	feedbackTicket = Clock.schedule(this, getFeedbackDelay(), feedbackTimerExpired, null);
  }
  
  /**
   * The out properties all take on the facets of the facets property
   */
  @Override
  public BFacets getSlotFacets(Slot slot)
  {
  	// Every slot whose name starts with "out" takes on the shared facets. This covers all ten
  	// outputs and relies on that name prefix.
  	if (slot.getName().startsWith("out")) return getFacets();
  	return super.getSlotFacets(slot);
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/control.png");

  // private data
  int numOutputs;
  int lastNumberOutputs;
  // This flag is true from the time the feedback timer is scheduled until it fires.
  boolean feedbackTimerActive = false;
  // currentIn is the latched input value that the timers and the feedback handling test.
  boolean currentIn;
  // wasOn tracks whether the input was on at the last calculation. Edge detection depends on it.
  boolean wasOn = false;
  // runtimes[] has ten entries, one per output. Only the first numOutputs entries are refreshed
  // and read.
  long runtimes[] = new long[10];
  Clock.Ticket rotateTicket;
  Clock.Ticket feedbackTicket;
  // This is null when no clear is pending. startAlarmClearTimer schedules a new ticket only while
  // it is null.
  Clock.Ticket alarmClearTicket;
}
