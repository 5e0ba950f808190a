package com.tridium.kitControl.hvac;

import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Determines which of a series of output points to turn on based on their currently recorded cycle counts.
 * The available output with the lowest number of cycle counts is turned on. After the max runtime has elapsed
 * the selection rotates to the output that then has the lowest cycle count. When the input turns off, all of
 * the outputs are turned off.
 * <p>
 * If a cycle count point is not linked, its output is not preferred for activation.
 *
 */
public class BLeadLagCycles
  extends BComponent
{
  /**
   * Global out facets.
   *
   * @generated
   */
  public static final Property facets = newProperty(0, BFacets.makeBoolean(), null);
  /**
   * Get the facets property.
   * Global out facets.
   *
   * @generated
   */
  public BFacets getFacets() { return (BFacets)get(facets); }
  /**
   * Set the facets property.
   * Global out facets.
   *
   * @generated
   */
  public void setFacets(BFacets v) { set(facets, v, null); }

  /**
   * The run command for this system.
   * If this input is active, then one of the outs will be active.
   *
   * @generated
   */
  public static final Property in = newProperty(8, new BStatusBoolean(), null);
  /**
   * Get the in property.
   * The run command for this system.
   * If this input is active, then one of the outs will be active.
   *
   * @generated
   */
  public BStatusBoolean getIn() { return (BStatusBoolean)get(in); }
  /**
   * Set the in property.
   * The run command for this system.
   * If this input is active, then one of the outs will be active.
   *
   * @generated
   */
  public void setIn(BStatusBoolean v) { set(in, v, null); }
  
  /**
   * The number of physical outputs in this lead/lag sequence.
   * The remaining outputs are ignored.
   *
   * @generated
   */
  public static final Property numberOutputs = newProperty(0, 2, BFacets.makeInt(null, 2, 10));
  /**
   * Get the numberOutputs property.
   * The number of physical outputs in this lead/lag sequence.
   * The remaining outputs are ignored.
   *
   * @generated
   */
  public int getNumberOutputs() { return getInt(numberOutputs); }
  /**
   * Set the numberOutputs property.
   * The number of physical outputs in this lead/lag sequence.
   * The remaining outputs are ignored.
   *
   * @generated
   */
  public void setNumberOutputs(int v) { setInt(numberOutputs, v, null); }

  /**
   * If the current output has been active for this length of time, then rotate to the next active output.
   *
   * @generated
   */
  public static final Property maxRuntime = newProperty(0, BRelTime.make(360000L), null);
  /**
   * Get the maxRuntime property.
   * If the current output has been active for this length of time, then rotate to the next active output.
   *
   * @generated
   */
  public BRelTime getMaxRuntime() { return (BRelTime)get(maxRuntime); }
  /**
   * Set the maxRuntime property.
   * If the current output has been active for this length of time, then rotate to the next active output.
   *
   * @generated
   */
  public void setMaxRuntime(BRelTime v) { set(maxRuntime, v, null); }

  /**
   * The normal successful feedback condition.
   * If this is false at the end of the delay time, then an alarm is generated.
   *
   * @generated
   */
  public static final Property feedback = newProperty(10, new BStatusBoolean(), null);
  /**
   * Get the feedback property.
   * The normal successful feedback condition.
   * If this is false at the end of the delay time, then an alarm is generated.
   *
   * @generated
   */
  public BStatusBoolean getFeedback() { return (BStatusBoolean)get(feedback); }
  /**
   * Set the feedback property.
   * The normal successful feedback condition.
   * If this is false at the end of the delay time, then an alarm is generated.
   *
   * @generated
   */
  public void setFeedback(BStatusBoolean v) { set(feedback, v, null); }

  /**
   * Delay time to wait for feedback.
   *
   * @generated
   */
  public static final Property feedbackDelay = newProperty(0, BRelTime.make(5000L), null);
  /**
   * Get the feedbackDelay property.
   * Delay time to wait for feedback.
   *
   * @generated
   */
  public BRelTime getFeedbackDelay() { return (BRelTime)get(feedbackDelay); }
  /**
   * Set the feedbackDelay property.
   * Delay time to wait for feedback.
   *
   * @generated
   */
  public void setFeedbackDelay(BRelTime v) { set(feedbackDelay, v, null); }

  /**
   * Time to wait before reverting from an alarm condition.
   *
   * @generated
   */
  public static final Property clearAlarmTime = newProperty(0, BRelTime.makeHours(1), null);
  /**
   * Get the clearAlarmTime property.
   * Time to wait before reverting from an alarm condition.
   *
   * @generated
   */
  public BRelTime getClearAlarmTime() { return (BRelTime)get(clearAlarmTime); }
  /**
   * Set the clearAlarmTime property.
   * Time to wait before reverting from an alarm condition.
   *
   * @generated
   */
  public void setClearAlarmTime(BRelTime v) { set(clearAlarmTime, v, null); }
  
  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outA = newProperty(10, new BStatusBoolean(), null);
  /**
   * Get the outA property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutA() { return (BStatusBoolean)get(outA); }
  /**
   * Set the outA property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutA(BStatusBoolean v) { set(outA, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outB = newProperty(10, new BStatusBoolean(), null);
  /**
   * Get the outB property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutB() { return (BStatusBoolean)get(outB); }
  /**
   * Set the outB property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutB(BStatusBoolean v) { set(outB, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outC = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outC property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutC() { return (BStatusBoolean)get(outC); }
  /**
   * Set the outC property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutC(BStatusBoolean v) { set(outC, v, null); }
  
  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outD = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outD property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutD() { return (BStatusBoolean)get(outD); }
  /**
   * Set the outD property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutD(BStatusBoolean v) { set(outD, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outE = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outE property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutE() { return (BStatusBoolean)get(outE); }
  /**
   * Set the outE property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutE(BStatusBoolean v) { set(outE, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outF = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outF property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutF() { return (BStatusBoolean)get(outF); }
  /**
   * Set the outF property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutF(BStatusBoolean v) { set(outF, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outG = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outG property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutG() { return (BStatusBoolean)get(outG); }
  /**
   * Set the outG property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutG(BStatusBoolean v) { set(outG, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outH = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outH property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutH() { return (BStatusBoolean)get(outH); }
  /**
   * Set the outH property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutH(BStatusBoolean v) { set(outH, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outI = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outI property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutI() { return (BStatusBoolean)get(outI); }
  /**
   * Set the outI property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutI(BStatusBoolean v) { set(outI, v, null); }

  /**
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public static final Property outJ = newProperty(2, new BStatusBoolean(), null);
  /**
   * Get the outJ property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public BStatusBoolean getOutJ() { return (BStatusBoolean)get(outJ); }
  /**
   * Set the outJ property.
   * The actual physical output(s) that is being controlled.
   *
   * @generated
   */
  public void setOutJ(BStatusBoolean v) { set(outJ, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountA = newProperty(10, 0, null);
  /**
   * Get the cycleCountA property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountA() { return getInt(cycleCountA); }
  /**
   * Set the cycleCountA property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountA(int v) { setInt(cycleCountA, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountB = newProperty(10, 0, null);
  /**
   * Get the cycleCountB property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountB() { return getInt(cycleCountB); }
  /**
   * Set the cycleCountB property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountB(int v) { setInt(cycleCountB, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountC = newProperty(2, 0, null);
  /**
   * Get the cycleCountC property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountC() { return getInt(cycleCountC); }
  /**
   * Set the cycleCountC property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountC(int v) { setInt(cycleCountC, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountD = newProperty(2, 0, null);
  /**
   * Get the cycleCountD property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountD() { return getInt(cycleCountD); }
  /**
   * Set the cycleCountD property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountD(int v) { setInt(cycleCountD, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountE = newProperty(2, 0, null);
  /**
   * Get the cycleCountE property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountE() { return getInt(cycleCountE); }
  /**
   * Set the cycleCountE property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountE(int v) { setInt(cycleCountE, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountF = newProperty(2, 0, null);
  /**
   * Get the cycleCountF property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountF() { return getInt(cycleCountF); }
  /**
   * Set the cycleCountF property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountF(int v) { setInt(cycleCountF, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountG = newProperty(2, 0, null);
  /**
   * Get the cycleCountG property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountG() { return getInt(cycleCountG); }
  /**
   * Set the cycleCountG property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountG(int v) { setInt(cycleCountG, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountH = newProperty(2, 0, null);
  /**
   * Get the cycleCountH property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountH() { return getInt(cycleCountH); }
  /**
   * Set the cycleCountH property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountH(int v) { setInt(cycleCountH, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountI = newProperty(2, 0, null);
  /**
   * Get the cycleCountI property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountI() { return getInt(cycleCountI); }
  /**
   * Set the cycleCountI property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountI(int v) { setInt(cycleCountI, v, null); }

  /**
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public static final Property cycleCountJ = newProperty(2, 0, null);
  /**
   * Get the cycleCountJ property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public int getCycleCountJ() { return getInt(cycleCountJ); }
  /**
   * Set the cycleCountJ property.
   * The current number of cycle counts for this output.
   *
   * @generated
   */
  public void setCycleCountJ(int v) { setInt(cycleCountJ, v, null); }

  /**
   * If the current output has been active for this length of time, then rotate to the next active output.
   *
   * @generated
   */
  public static final Action rotateTimerExpired = newAction(4, null);
  /**
   * Invoke the rotateTimerExpired action.
   * If the current output has been active for this length of time, then rotate to the next active output.
   *
   * @generated
   */
  public void rotateTimerExpired() { invoke(rotateTimerExpired, null, null); }

  /**
   * If the end of feedbackDelay has run out, then we will generate an alarm if feedback is not true.
   * This action is also responsible for rotating to the next active output.
   *
   * @generated
   */
  public static final Action feedbackTimerExpired = newAction(4, null);
  /**
   * Invoke the feedbackTimerExpired action.
   * If the end of feedbackDelay has run out, then we will generate an alarm if feedback is not true.
   * This action is also responsible for rotating to the next active output.
   *
   * @generated
   */
  public void feedbackTimerExpired() { invoke(feedbackTimerExpired, null, null); }

  /**
   * Clear the alarm state of all outputs.
   *
   * @generated
   */
  public static final Action clearAlarmState = newAction(0, null);
  /**
   * Invoke the clearAlarmState action.
   * Clear the alarm state of all outputs.
   *
   * @generated
   */
  public void clearAlarmState() { invoke(clearAlarmState, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLeadLagCycles.class);
  
  // ------------------------------------------------------------------------
  // Overrides
  // ------------------------------------------------------------------------
  
  public void started()
  {
    initNumberOutputs();
  }

  public void atSteadyState()
  {
    currentIn = getIn().getValue();
    calculate();
  }
  
  public void changed(Property p, Context cx)
  {
    if (p == numberOutputs)
    {
      for (int i = getNumberOutputs(); i < 10; ++i)
        getStatusOutput(i).setValue(false);
      initNumberOutputs();
    }
    if (!isRunning()) return;
    if (p == in)
    {
      currentIn = getIn().getValue();
      calculate();
    }
    else if (p == feedback)
    {
      if (!currentIn) return;
      if (getFeedback().getValue()) return;
      if (feedbackTimerActive) return;
      setCurrentOutputAlarm(true);
      getCycleCounts();
      startOutput();
    }
  }
  
  // update the flags of the out and cycle count slots
  // according to the number of outputs
  public void initNumberOutputs()
  {
    numOutputs = getNumberOutputs();
    for (int i = 0; i < 10; ++i)
    {
      // slots above the number of outputs get a different set of flags
      int setFlags = (i >= numOutputs) ? 6 : 10;
      switch (i)
      {
        case 0:
          initSlot("outA", setFlags | 1);
          initSlot("cycleCountA", setFlags);
          break;
        case 1:
          initSlot("outB", setFlags | 1);
          initSlot("cycleCountB", setFlags);
          break;
        case 2:
          initSlot("outC", setFlags | 1);
          initSlot("cycleCountC", setFlags);
          break;
        case 3:
          initSlot("outD", setFlags | 1);
          initSlot("cycleCountD", setFlags);
          break;
        case 4:
          initSlot("outE", setFlags | 1);
          initSlot("cycleCountE", setFlags);
          break;
        case 5:
          initSlot("outF", setFlags | 1);
          initSlot("cycleCountF", setFlags);
          break;
        case 6:
          initSlot("outG", setFlags | 1);
          initSlot("cycleCountG", setFlags);
          break;
        case 7:
          initSlot("outH", setFlags | 1);
          initSlot("cycleCountH", setFlags);
          break;
        case 8:
          initSlot("outI", setFlags | 1);
          initSlot("cycleCountI", setFlags);
          break;
        case 9:
          initSlot("outJ", setFlags | 1);
          initSlot("cycleCountJ", setFlags);
          break;
      }
    }
  }
  
  void initSlot(String slot, int flags)
  {
    try { setFlags(getSlot(slot), flags, null); } catch (Exception e) {}
  }

  // cancels the alarm clear timer and clears the alarm state on all outputs
  public void doClearAlarmState()
  {
    if (alarmClearTicket != null)
    {
      alarmClearTicket.cancel();
      alarmClearTicket = null;
    }
    for (int i = 0; i < numOutputs; ++i)
      getStatusOutput(i).setStatusInAlarm(false);
  }
  
  // rotates to another active output upon expiry of max run time
  public void doRotateTimerExpired()
  {
    if (!currentIn) return;
    getCycleCounts();
    startOutput();
  }
  
  // if feedback is not received for the time allotted a fault is
  // generated on the current active output
  public void doFeedbackTimerExpired()
  {
    feedbackTimerActive = false;
    if (!currentIn) return;
    if (getFeedback().getValue()) return;
    setCurrentOutputAlarm(true);
    getCycleCounts();
    startOutput();
  }
  
  // ------------------------------------------------------------------------
  // Private Methods
  // ------------------------------------------------------------------------

  // controls the lead/lag process
  // the decision to start or stop is then made based on this input
  void calculate()
  {
    getCycleCounts();
    
    if (currentIn)
    {
      // start outputs if the process has just started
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
        if (rotateTicket != null) rotateTicket.cancel();
        if (feedbackTicket != null) feedbackTicket.cancel();
        wasOn = false;
      }
      stopOutput();
    }
  }
  
  // if the cycle count points are used, get their current values and store them temporarily
  // a value of Integer.MAX_VALUE means that the cycle count is not linked or that the output is currently in use
  // for searching for a point with the lowest number of cycles to activate
  void getCycleCounts()
  {
    for (int i = 0; i < numOutputs; ++i)
    {
      if (isCycleCountLinked(i) && !getOutValue(i))
        cycleCounts[i] = getCycleCount(i);
      else
        cycleCounts[i] = Integer.MAX_VALUE;
    }
  }
  
  int getCycleCount(int index)
  {
    switch (index)
    {
      case 0:
        return getCycleCountA();
      case 1:
        return getCycleCountB();
      case 2:
        return getCycleCountC();
      case 3:
        return getCycleCountD();
      case 4:
        return getCycleCountE();
      case 5:
        return getCycleCountF();
      case 6:
        return getCycleCountG();
      case 7:
        return getCycleCountH();
      case 8:
        return getCycleCountI();
      case 9:
        return getCycleCountJ();
    }
    // all values are used to determine the minimum, so return the maximum value
    return Integer.MAX_VALUE;
  }
  
  boolean getOutValue(int index)
  {
    switch (index)
    {
      case 0:
        return getOutA().getValue();
      case 1:
        return getOutB().getValue();
      case 2:
        return getOutC().getValue();
      case 3:
        return getOutD().getValue();
      case 4:
        return getOutE().getValue();
      case 5:
        return getOutF().getValue();
      case 6:
        return getOutG().getValue();
      case 7:
        return getOutH().getValue();
      case 8:
        return getOutI().getValue();
      case 9:
        return getOutJ().getValue();
    }
    return false;
  }
  
  // true if the cycle count slot of the given output has a link
  boolean isCycleCountLinked(int index)
  {
    BLink[] links = null;
    switch (index)
    {
      case 0:
        links = getLinks(getSlot("cycleCountA"));
        break;
      case 1:
        links = getLinks(getSlot("cycleCountB"));
        break;
      case 2:
        links = getLinks(getSlot("cycleCountC"));
        break;
      case 3:
        links = getLinks(getSlot("cycleCountD"));
        break;
      case 4:
        links = getLinks(getSlot("cycleCountE"));
        break;
      case 5:
        links = getLinks(getSlot("cycleCountF"));
        break;
      case 6:
        links = getLinks(getSlot("cycleCountG"));
        break;
      case 7:
        links = getLinks(getSlot("cycleCountH"));
        break;
      case 8:
        links = getLinks(getSlot("cycleCountI"));
        break;
      case 9:
        links = getLinks(getSlot("cycleCountJ"));
        break;
    }
    if (links == null) return false;
    return links.length != 0;
  }
  
  // turn on the non-alarmed output with the lowest cycle count and start the timers
  void startOutput()
  {
    int minCycleCounts = Integer.MAX_VALUE;
    int index = -1;
    for (int i = 0; i < numOutputs; ++i)
      if (!getStatusOutput(i).getStatus().isAlarm() && (index < 0 || cycleCounts[i] < minCycleCounts || getOutValue(index)))
      {
        minCycleCounts = cycleCounts[i];
        index = i;
      }
    for (int i = 0; i < numOutputs; ++i)
      getStatusOutput(i).setValue(index == i);
    startRotateTimer();
    startFeedbackTimer();
  }
  
  BStatusBoolean getStatusOutput(int index)
  {
    switch (index)
    {
      case 0:
        return getOutA();
      case 1:
        return getOutB();
      case 2:
        return getOutC();
      case 3:
        return getOutD();
      case 4:
        return getOutE();
      case 5:
        return getOutF();
      case 6:
        return getOutG();
      case 7:
        return getOutH();
      case 8:
        return getOutI();
      case 9:
        return getOutJ();
      default:
        return (index < 0) ? getOutA() : getOutJ();
    }
  }
  
  void setCurrentOutputAlarm(boolean alarm)
  {
    if (alarm) startAlarmClearTimer();
    for (int i = 0; i < numOutputs; ++i)
    {
      BStatusBoolean currentOut = getStatusOutput(i);
      if (currentOut.getValue())
        currentOut.setStatusInAlarm(alarm);
    }
  }

  void stopOutput()
  {
    for (int i = 0; i < numOutputs; ++i)
      getStatusOutput(i).setValue(false);
  }
  
  // schedule the automatic clearing of the alarm state
  void startAlarmClearTimer()
  {
    BRelTime clearTime = getClearAlarmTime();
    if (clearTime.getMillis() == 0 || alarmClearTicket != null) return;
    alarmClearTicket = Clock.schedule(this, clearTime, clearAlarmState, null);
  }
  
  void startRotateTimer()
  {
    if (rotateTicket != null)
      rotateTicket.cancel();
    rotateTicket = Clock.schedule(this, getMaxRuntime(), rotateTimerExpired, null);
  }
  
  void startFeedbackTimer()
  {
    if (feedbackTicket != null)
      feedbackTicket.cancel();
    feedbackTimerActive = true;
    feedbackTicket = Clock.schedule(this, getFeedbackDelay(), feedbackTimerExpired, null);
  }

  // facets replicate amongst the output slots
  public BFacets getSlotFacets(Slot slot)
  {
    if (slot.getName().startsWith("out")) return getFacets();
    return super.getSlotFacets(slot);
  }
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/control.png");
  
  int numOutputs;
  int lastNumberOutputs;
  boolean feedbackTimerActive = false;
  boolean currentIn;
  boolean wasOn = false;
  // cached values for practical temporary storage
  int[] cycleCounts = new int[10];
  
  Clock.Ticket rotateTicket;
  Clock.Ticket feedbackTicket;
  Clock.Ticket alarmClearTicket;
}
