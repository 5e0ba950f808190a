package com.tridium.kitControl.hvac;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSequence is the base of the staging components: calculate() works out from the input how
 * many of the stages outA..outJ should be on, and setOutputs() switches stages toward that
 * number, one stage per delay period when a delay is set. Stages are numbered 1 (outA) to 10.
 */
public abstract class BSequence
  extends BComponent
{
////////////////////////////////////////////////////////////////
// Property "in"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code in} property.
   * The control variable.
   */
  public static final Property in = newProperty(Flags.SUMMARY, new BStatusNumeric(), null);

  public BStatusNumeric getIn() { return (BStatusNumeric)get(in); }
  public void setIn(BStatusNumeric v) { set(in, v, null); }

////////////////////////////////////////////////////////////////
// Property "inMinimum"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code inMinimum} property.
   * Input value at and below which no stage is on.
   */
  public static final Property inMinimum = newProperty(0, 0.0, null);

  public double getInMinimum() { return getDouble(inMinimum); }
  public void setInMinimum(double v) { setDouble(inMinimum, v, null); }

////////////////////////////////////////////////////////////////
// Property "inMaximum"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code inMaximum} property.
   * Input value at and above which all stages are on.
   */
  public static final Property inMaximum = newProperty(0, 100.0, null);

  public double getInMaximum() { return getDouble(inMaximum); }
  public void setInMaximum(double v) { setDouble(inMaximum, v, null); }

////////////////////////////////////////////////////////////////
// Property "numberOutputs"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code numberOutputs} property.
   * Number of stages in use, 1 to 10 (outA to outJ).
   */
  public static final Property numberOutputs = newProperty(0, 2, BFacets.makeInt(null, 1, 10));

  public int getNumberOutputs() { return getInt(numberOutputs); }
  public void setNumberOutputs(int v) { setInt(numberOutputs, v, null); }

////////////////////////////////////////////////////////////////
// Property "delay"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code delay} property.
   * Time between one stage switching and the next; zero switches all at once.
   */
  public static final Property delay = newProperty(0, BRelTime.make(0L), null);

  public BRelTime getDelay() { return (BRelTime)get(delay); }
  public void setDelay(BRelTime v) { set(delay, v, null); }

////////////////////////////////////////////////////////////////
// Property "onDelayActive"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code onDelayActive} property.
   * True while the delay after a stage was turned on runs.
   */
  public static final Property onDelayActive = newProperty(Flags.READONLY|Flags.TRANSIENT, false, null);

  public boolean getOnDelayActive() { return getBoolean(onDelayActive); }
  public void setOnDelayActive(boolean v) { setBoolean(onDelayActive, v, null); }

////////////////////////////////////////////////////////////////
// Property "offDelayActive"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code offDelayActive} property.
   * True while the delay after a stage was turned off runs.
   */
  public static final Property offDelayActive = newProperty(Flags.READONLY|Flags.TRANSIENT, false, null);

  public boolean getOffDelayActive() { return getBoolean(offDelayActive); }
  public void setOffDelayActive(boolean v) { setBoolean(offDelayActive, v, null); }

////////////////////////////////////////////////////////////////
// Property "desiredStagesOn"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code desiredStagesOn} property.
   * Number of stages the input asks for.
   */
  public static final Property desiredStagesOn = newProperty(Flags.READONLY|Flags.TRANSIENT, 0, null);

  public int getDesiredStagesOn() { return getInt(desiredStagesOn); }
  public void setDesiredStagesOn(int v) { setInt(desiredStagesOn, v, null); }

////////////////////////////////////////////////////////////////
// Property "currentStagesOn"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code currentStagesOn} property.
   * Number of stages on.
   */
  public static final Property currentStagesOn = newProperty(Flags.READONLY|Flags.TRANSIENT, 0, null);

  public int getCurrentStagesOn() { return getInt(currentStagesOn); }
  public void setCurrentStagesOn(int v) { setInt(currentStagesOn, v, null); }

////////////////////////////////////////////////////////////////
// Property "nextStageOn"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code nextStageOn} property.
   * Stage to turn on next (1 to 10, 0 for none).
   */
  public static final Property nextStageOn = newProperty(Flags.READONLY|Flags.TRANSIENT, 0, null);

  public int getNextStageOn() { return getInt(nextStageOn); }
  public void setNextStageOn(int v) { setInt(nextStageOn, v, null); }

////////////////////////////////////////////////////////////////
// Property "nextStageOff"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code nextStageOff} property.
   * Stage to turn off next (1 to 10, 0 for none).
   */
  public static final Property nextStageOff = newProperty(Flags.READONLY|Flags.TRANSIENT, 0, null);

  public int getNextStageOff() { return getInt(nextStageOff); }
  public void setNextStageOff(int v) { setInt(nextStageOff, v, null); }

////////////////////////////////////////////////////////////////
// Property "outA"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outA} property.
   * Stage 1 output.
   */
  public static final Property outA = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutA() { return (BStatusBoolean)get(outA); }
  public void setOutA(BStatusBoolean v) { set(outA, v, null); }

////////////////////////////////////////////////////////////////
// Property "outB"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outB} property.
   * Stage 2 output.
   */
  public static final Property outB = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutB() { return (BStatusBoolean)get(outB); }
  public void setOutB(BStatusBoolean v) { set(outB, v, null); }

////////////////////////////////////////////////////////////////
// Property "outC"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outC} property.
   * Stage 3 output.
   */
  public static final Property outC = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutC() { return (BStatusBoolean)get(outC); }
  public void setOutC(BStatusBoolean v) { set(outC, v, null); }

////////////////////////////////////////////////////////////////
// Property "outD"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outD} property.
   * Stage 4 output.
   */
  public static final Property outD = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutD() { return (BStatusBoolean)get(outD); }
  public void setOutD(BStatusBoolean v) { set(outD, v, null); }

////////////////////////////////////////////////////////////////
// Property "outE"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outE} property.
   * Stage 5 output.
   */
  public static final Property outE = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutE() { return (BStatusBoolean)get(outE); }
  public void setOutE(BStatusBoolean v) { set(outE, v, null); }

////////////////////////////////////////////////////////////////
// Property "outF"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outF} property.
   * Stage 6 output.
   */
  public static final Property outF = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutF() { return (BStatusBoolean)get(outF); }
  public void setOutF(BStatusBoolean v) { set(outF, v, null); }

////////////////////////////////////////////////////////////////
// Property "outG"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outG} property.
   * Stage 7 output.
   */
  public static final Property outG = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutG() { return (BStatusBoolean)get(outG); }
  public void setOutG(BStatusBoolean v) { set(outG, v, null); }

////////////////////////////////////////////////////////////////
// Property "outH"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outH} property.
   * Stage 8 output.
   */
  public static final Property outH = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutH() { return (BStatusBoolean)get(outH); }
  public void setOutH(BStatusBoolean v) { set(outH, v, null); }

////////////////////////////////////////////////////////////////
// Property "outI"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outI} property.
   * Stage 9 output.
   */
  public static final Property outI = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutI() { return (BStatusBoolean)get(outI); }
  public void setOutI(BStatusBoolean v) { set(outI, v, null); }

////////////////////////////////////////////////////////////////
// Property "outJ"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code outJ} property.
   * Stage 10 output.
   */
  public static final Property outJ = newProperty(Flags.READONLY|Flags.TRANSIENT|Flags.SUMMARY, new BStatusBoolean(), null);

  public BStatusBoolean getOutJ() { return (BStatusBoolean)get(outJ); }
  public void setOutJ(BStatusBoolean v) { set(outJ, v, null); }

////////////////////////////////////////////////////////////////
// Action "onDelayTimerExpired"
////////////////////////////////////////////////////////////////

  public static final Action onDelayTimerExpired = newAction(Flags.HIDDEN, null);
  public void onDelayTimerExpired() { invoke(onDelayTimerExpired, null, null); }

////////////////////////////////////////////////////////////////
// Action "offDelayTimerExpired"
////////////////////////////////////////////////////////////////

  public static final Action offDelayTimerExpired = newAction(Flags.HIDDEN, null);
  public void offDelayTimerExpired() { invoke(offDelayTimerExpired, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSequence.class);

////////////////////////////////////////////////////////////////
// Sequence
////////////////////////////////////////////////////////////////

  /**
   * Work out numStagesOn from the input and publish it with setDesiredStagesOn.
   */
  public abstract void calculate();

  /**
   * Switch stages toward numStagesOn.
   */
  public abstract void setOutputs();

  public void started()
    throws Exception
  {
    super.started();
    reinitialize();
  }

  public void stopped()
    throws Exception
  {
    cancelDelayTimers();
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (!isRunning()) return;
    if (p == numberOutputs)
      reinitialize();
    else if (p == in || p == inMinimum || p == inMaximum)
    {
      calculate();
      setOutputs();
    }
  }

  public void doOnDelayTimerExpired()
  {
    setOnDelayActive(false);
    calculate();
    setOutputs();
  }

  public void doOffDelayTimerExpired()
  {
    setOffDelayActive(false);
    calculate();
    setOutputs();
  }

  /**
   * Turn every stage off, start the stage order again from outA and stage from the input.
   */
  void reinitialize()
  {
    cancelDelayTimers();
    setOnDelayActive(false);
    setOffDelayActive(false);
    for (int i = 1; i <= 10; i++)
      getStatusOutput(i).setValue(false);
    numOutputs = getNumberOutputs();
    numStagesOn = 0;
    curStagesOn = 0;
    nxtStageOn = 1;
    nxtStageOff = 0;
    startStage = 1;
    wasEqual = false;
    setCurrentStagesOn(0);
    setNextStageOn(nxtStageOn);
    setNextStageOff(nxtStageOff);
    calculate();
    setOutputs();
  }

  /**
   * The output of a stage, 1 (outA) to 10 (outJ); any other number gives a detached value.
   */
  BStatusBoolean getStatusOutput(int stage)
  {
    switch (stage)
    {
      case 1: return getOutA();
      case 2: return getOutB();
      case 3: return getOutC();
      case 4: return getOutD();
      case 5: return getOutE();
      case 6: return getOutF();
      case 7: return getOutG();
      case 8: return getOutH();
      case 9: return getOutI();
      case 10: return getOutJ();
    }
    return new BStatusBoolean();
  }

  boolean isDelayProgrammed()
  {
    return getDelay().getMillis() > 0;
  }

  void startOnDelayTimer()
  {
    if (onDelayTicket != null) onDelayTicket.cancel();
    setOnDelayActive(true);
    onDelayTicket = Clock.schedule(this, getDelay(), onDelayTimerExpired, null);
  }

  void startOffDelayTimer()
  {
    if (offDelayTicket != null) offDelayTicket.cancel();
    setOffDelayActive(true);
    offDelayTicket = Clock.schedule(this, getDelay(), offDelayTimerExpired, null);
  }

  private void cancelDelayTimers()
  {
    if (onDelayTicket != null) onDelayTicket.cancel();
    if (offDelayTicket != null) offDelayTicket.cancel();
    onDelayTicket = null;
    offDelayTicket = null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /** Number of stages in use. */
  int numOutputs;
  /** Number of stages wanted, from calculate(). */
  int numStagesOn;
  /** Number of stages on. */
  int curStagesOn;
  int nxtStageOn;
  int nxtStageOff;
  /** First stage of the current rotation. */
  int startStage;
  /** True once the wanted number of stages has been reached and held. */
  boolean wasEqual;

  Clock.Ticket onDelayTicket;
  Clock.Ticket offDelayTicket;
}
