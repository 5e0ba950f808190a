package com.tridium.kitControl.hvac;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The sequence linear class.  This component turns ON and OFF loads in series
 * depending on the amount the output must be increased or decreased.  The control
 * variable input divides evenly between the minimum and maximum outputs then the
 * space between is divided evenly between the consecutive stages to maintain the
 * sequence.
 *
 */
public class BSequenceLinear
  extends BSequence
{
/*-
 BSequenceLinear
 {
   properties
   {
     action: BBoolean { facets {trueText:="rotating", falseText:="linear"}}
     rotateTime: BRelTime
     rotateTimerActive: BBoolean
   }
   actions
   {
     public rotateTimerExpired() { flags = hidden; }
   }
 }
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.kitControl.hvac.BSequenceLinear(346388967)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "action"
////////////////////////////////////////////////////////////////
  
/**
 * Slot for the {@code action} property.
 * @see #getAction
 * @see #setAction
 */
public static final Property action = newProperty(0, false, BFacets.makeBoolean("rotating", "linear"));

/**
 * Get the {@code action} property.
 * @see #action
 */
public boolean getAction() { return getBoolean(action); }

/**
 * Set the {@code action} property.
 * @see #action
 */
public void setAction(boolean v) { setBoolean(action, v, null); }

////////////////////////////////////////////////////////////////
// Property "rotateTime"
////////////////////////////////////////////////////////////////
  
/**
 * Slot for the {@code rotateTime} property.
 * @see #getRotateTime
 * @see #setRotateTime
 */
public static final Property rotateTime = newProperty(0, BRelTime.make(1000L), null);

/**
 * Get the {@code rotateTime} property.
 * @see #rotateTime
 */
public BRelTime getRotateTime() { return (BRelTime)get(rotateTime); }

/**
 * Set the {@code rotateTime} property.
 * @see #rotateTime
 */
public void setRotateTime(BRelTime v) { set(rotateTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "rotateTimerActive"
////////////////////////////////////////////////////////////////
  
/**
 * Slot for the {@code rotateTimerActive} property.
 * @see #getRotateTimerActive
 * @see #setRotateTimerActive
 */
public static final Property rotateTimerActive = newProperty(3, false, null);

/**
 * Get the {@code rotateTimerActive} property.
 * @see #rotateTimerActive
 */
public boolean getRotateTimerActive() { return getBoolean(rotateTimerActive); }

/**
 * Set the {@code rotateTimerActive} property.
 * @see #rotateTimerActive
 */
public void setRotateTimerActive(boolean v) { setBoolean(rotateTimerActive, v, null); }

////////////////////////////////////////////////////////////////
// Action "rotateTimerExpired"
////////////////////////////////////////////////////////////////
  
/**
 * Slot for the {@code rotateTimerExpired} action.
 * @see #rotateTimerExpired()
 */
public static final Action rotateTimerExpired = newAction(4, null);

/**
 * Invoke the {@code rotateTimerExpired} action.
 * @see #rotateTimerExpired
 */
public void rotateTimerExpired() { invoke(rotateTimerExpired, null, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BSequenceLinear.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   /**
    * Is this a linear or rotate sequence?
    */
   boolean isRotating()
   {
      return getAction();
   }
   
   @Override
   public void changed(Property prop, Context context)
   {
      if (!isRunning())
      {
         return;
      }
      
      if (prop == action)
      {
         if (!isRotating())
         {
            // Flag value 4 is applied to rotateTime when switching to linear, and the flags are
            // cleared when switching back to rotating.
            setFlags(rotateTime, 4, null); // in case of rotating -> linear
         }
         else
         {
            setFlags(rotateTime, 0, null); // in case of linear -> rotating
         }

         // A pending rotation must not fire after the mode change, because it would shift stages
         // using state that reinitialize resets.
         if (rotateTicket != null)
         {
            rotateTicket.cancel();
         }
         
         reinitialize();
      }
      
      else if (prop == rotateTimerActive)
      {
         // Recalculating when the rotate timer flag changes lets setOutputs act on the new timer
         // state right away.
         calculate();
         setOutputs();
      }
      
      else
      {
         super.changed(prop, context);
      }
   }

   /**
    * When the rotate timer expires, the rotate timer active property
    * is set false, and the outputs are reset.
    */
   public void doRotateTimerExpired()
   {
      // The flag is cleared before setOutputs so the rotation test there sees no active timer and
      // can perform the rotation.
      setRotateTimerActive(false);
      setOutputs();
   }
   
   /**
    * Calculate the number of stages that should be on based on the
    * control variable input.
    */
   @Override
   public void calculate()
   {
      // Each stage covers an equal slice of the input range. Example: min 0, max 100, 4 outputs
      // gives spDelta 25, so cv 60 yields 2 stages on; with 0 outputs spDelta is infinite and the
      // truncated count is 0.
      numOutputs = getNumberOutputs();
      double maxInValue = getInMaximum();
      double minInValue = getInMinimum();
      double range = maxInValue - minInValue;
      double spDelta = range / (float)(numOutputs);
      double cv = getIn().getValue();
      
      // The input is clamped into the min..max range so the computed stage count never exceeds
      // numOutputs or falls below zero.
      if (cv > maxInValue)
      {
         cv = maxInValue;
      }
      else if (cv < minInValue)
      {
         cv = minInValue;
      }
      
      // The previous count is kept so a falling input can hold one extra stage on, which keeps a
      // stage from cycling at a slice boundary.
      int currentStagesOn = numStagesOn;
      
      // With an invalid input status the previous stage count is kept unchanged.
      if(getIn().getStatus().isValid())
      {
         // divide the cv by the stage width and truncate the remainder
         numStagesOn = (int) ((cv - getInMinimum()) / spDelta);

         // if the cv is greater than the min cv value and fewer stages are
         // wanted than were on before, keep one more stage on
         if (cv > getInMinimum() && currentStagesOn > numStagesOn)
         {
            // Example with spDelta 25: stages drop from 3 only when cv reaches 50 or less, not at
            // 74.9, so the off point sits one slice below the on point.
            numStagesOn++;
         }
      }

      // A negative count is only possible when max is below min, which makes spDelta negative.
      if (numStagesOn < 0)
      {
         numStagesOn = 0;
      }

      setDesiredStagesOn(numStagesOn);
   }

   /**
    * Set the outputs.  If the number of outputs requested is equal
    * to the current number of outputs and the action is set for linear
    * operation, then do not enable the outputs.  If rotating and the
    * equal case is true and there is no rotate timer active, then start
    * the rotate timer.  The on and off delay timers are not started
    * when the numOutputs are equal.
    */
   @Override
   public void setOutputs()
   {
      // A steady count only drives rotation. The first time the count is seen equal only the timer
      // is started; on later passes one stage is turned off and the next one on, so the number on
      // stays the same while the stages in use shift along.
      if (numStagesOn == curStagesOn)
      {
         // Rotation happens only while some but not all stages are on; with none or all on there
         // is no other stage to swap to.
         if ((isRotating() && isRotateTimeProgrammed() && (numStagesOn > 0) &&
            (numStagesOn < numOutputs) && !getRotateTimerActive()))
         {
            if (!wasEqual)
            {
               startRotateTimer();
               wasEqual = true;
            }
            else
            {
               rotateNextStageOff();
               rotateNextStageOn();
               startRotateTimer();
               setRotateTimerActive(true);
            }
         }
         return;
      }
      
      // Any change in the requested count ends the steady state, and a running rotation is
      // cancelled so it cannot swap stages during staging.
      wasEqual = false;

      if (getRotateTimerActive())
      {
         rotateTicket.cancel();
         rotateTicket = null;
         setRotateTimerActive(false);       
      }

      // if the numSages on is greater than the current number of on stages
      // then the difference between the two will be the number of stages turned on
      if (numStagesOn > curStagesOn)
      {
         // Only one stage changes per delay period; while either delay runs, changes wait for the
         // timer to call back.
         if (getOnDelayActive() || getOffDelayActive())
         {
            return;
         }
         
         if (isDelayProgrammed())
         {
            setNextStageOn();
            startOnDelayTimer();
         }
         else
         {
            // ON delay not programmed
            while (numStagesOn > curStagesOn)
            {
               // Without a delay all the needed stages switch within this one call.
               setNextStageOn();
            }
         }
      }
      
      // if the current number of on stages is greater than the new number of stages on
      // the difference will be the number of output turned off
      else if (numStagesOn < curStagesOn)
      {
         if (getOffDelayActive() || getOnDelayActive())
         {
            return;
         }
         
         if (isDelayProgrammed())
         {
            setNextStageOff();
            startOffDelayTimer();
         }
         else
         {
            while (numStagesOn < curStagesOn)
            {
               setNextStageOff();
            }
         }
      }
      
      setCurrentStagesOn(curStagesOn);
      
      // Once staging reaches the target, the rotation timer starts, so the first rotation comes
      // one rotateTime after the count settles.
      if ((numStagesOn == curStagesOn) && isRotating() && isRotateTimeProgrammed() &&
         numStagesOn > 0 && numStagesOn < numOutputs)
      {
         startRotateTimer();
         wasEqual = true;
      }
   }
   
   /**
    * Set the next stage on only.  Increment the next stage on by 
    * one.  If a linear upquence the next stage off will be incremented
    * by one.  If rotating the next stage off will only change when
    * the last next stage on wraps around to 1.
    */
   void setNextStageOn()
   {
      if (isRotating())
      {
         rotateNextStageOn();
      }
      else
      {
         linearNextStageOn();
      }
   }

   /**
    * Set the next stage off only.  For a linear upsequence, set the
    * next stage on one less than the next stage off.  If rotating,
    * decrease the next stage off by one.
    */
   void setNextStageOff()
   {
      if (isRotating())
      {
         rotateNextStageOff();
      }
      else
      {
         linearNextStageOff();
      }
   }

   //-------------------------------------------------------------------
   // Linear Sequence
   //-------------------------------------------------------------------

   /**
    * Turn on the next stage on, make it the next stage off and
    * advance the next stage on by one.
    */
   void linearNextStageOn()
   {
      // In linear mode stages are numbered from one, so the stage just turned on is also the count
      // of stages on and the next to turn off.
      nxtStageOff = nxtStageOn;
      curStagesOn = nxtStageOn;
      getStatusOutput(nxtStageOff).setValue(true);
      nxtStageOn = nxtStageOff + 1;
      setNextStageOff(nxtStageOff);
      setNextStageOn(nxtStageOn);
   }

   /**
    * Set the next stage on, decrement the next stage off  and
    * decrement the current stages on.
    */
   void linearNextStageOff()
   {
      // Linear mode turns stages off last on, first off. Example: with stages 1 to 3 on, stage 3
      // goes off, stage 3 becomes the next on and stage 2 the next off.
      nxtStageOn = nxtStageOff;
      curStagesOn = nxtStageOff - 1;
      getStatusOutput(nxtStageOff).setValue(false);
      nxtStageOff--;
      setNextStageOff(nxtStageOff);
      setNextStageOn(nxtStageOn);
   }
   
   //-------------------------------------------------------------------
   // Rotate Sequence
   //-------------------------------------------------------------------

   /**
    * Turn on the currenly valued next stage on.  Increase the 
    * the current stages on by one.  If the current stage on is zero
    * increase both the next stage off and the start stage to the
    * value of the next stage on before incerementing the next stage on.
    */
   void rotateNextStageOn()
   {
      // Starting from all off, the first stage turned on becomes both the next to turn off and the
      // start of the rotation.
      if (curStagesOn == 0)
      {
         nxtStageOff = nxtStageOn;
         setNextStageOff(nxtStageOff);
         startStage = nxtStageOn;
      }

      getStatusOutput(nxtStageOn).setValue(true);
      curStagesOn++;
      incNextStageOn(); // increment next stage on and set the BFacet
   }

   /**
    * Increment the next stage on by one.  If the current stages on
    * is equal to the number of programmed outputs, set the next stage
    * on equal to zero.  If the current stages on is less than the
    * number of programmed outputs, set the next stage on equal to one.
    * Set the FacetBoolean value.
    */
   void incNextStageOn()
   {
      // Stage numbers wrap from numberOutputs back to 1. Zero marks that no stage is left to turn
      // on because all outputs are already on.
      if (nxtStageOn < getNumberOutputs())
      {
         nxtStageOn++;
      }
      else if (curStagesOn == numOutputs)
      {
         nxtStageOn = 0;
      }
      else
      {
         nxtStageOn = 1;
      }
      
      setNextStageOn(nxtStageOn);
   }

   /**
    * Set the next stage on to zero.  Set the BFacetBoolean for
    * the status value to false.  Decrement the current stages on.
    * Increment the the next stage off.
    */
   void rotateNextStageOff()
   {
      // When every stage is on, the stage about to turn off becomes the next to turn on, so the
      // rotation order is kept.
      if (curStagesOn == numOutputs)
      {
         nxtStageOn = nxtStageOff;
         setNextStageOn(nxtStageOn);
      }

      getStatusOutput(nxtStageOff).setValue(false);
      curStagesOn--;
      incNextStageOff();
   }

   /**
    * Increment the next stage off.  If the current number of stages
    * is numberOutputs set the next stage on equal to zero.  If the
    * current number of stages is less than numberOutputs then set
    * the next stage on equal to 1.
    */
   void incNextStageOff()
   {
      // The wrap works like incNextStageOn, with zero marking that no stage is left to turn off.
      if (nxtStageOff < getNumberOutputs())
      {
         nxtStageOff++;
      }
      else if (curStagesOn == 0)
      {
         nxtStageOff = 0;
      }
      else
      {
         nxtStageOff = 1;
      }

      // When the last stage turns off, the starting stage moves forward by one, with wrap, so the
      // next run starts on a different stage.
      if (curStagesOn == 0)
      {
         if (startStage < numOutputs)
         {
            startStage++;
         }
         else
         {
            startStage = 1;
         }
         
         nxtStageOn = startStage;
         setNextStageOn(nxtStageOn);
      }
      
      setNextStageOff(nxtStageOff);
   }

   /**
    * Determine if the rotate time is full ON, full OFF, or a
    * valid time value.
    */
   boolean isRotateTimeProgrammed()
   {
      // A zero rotateTime turns rotation off.
      return getRotateTime().getMillis() != 0;
   }

   /**
    * Restart the rotate Timer.
    */
   void startRotateTimer()
   {
      // Any pending ticket is cancelled first so only one rotation timer is ever scheduled.
      if(rotateTicket != null)
      {
         rotateTicket.cancel();
      }

      setRotateTimerActive(true);
      rotateTicket = Clock.schedule(this, getRotateTime(), rotateTimerExpired, null);
   }

   //-------------------------------------------------------------------
   // Member Variables
   //-------------------------------------------------------------------
   
   Clock.Ticket rotateTicket;
}
