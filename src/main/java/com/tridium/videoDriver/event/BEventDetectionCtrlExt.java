/*
 * Adds an extension under a control point that switches event detection on or off on the device,
 * through the point's proxy extension when that proxy implements BIVideoEventDetection. Writes go
 * through eventDetectionControl and happen in three cases: the enableDetection property changes
 * while running, the station reaches steady state with the tuning policy's write-on-start set, or
 * the point's status turns valid after being down or disabled with the matching tuning option set.
 * The started flag gates every write except the starting-context call, so atSteadyState must run
 * before other writes reach the device.
 */
package com.tridium.videoDriver.event;

import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BEventDetectionCtrlExt is an extension that gets added under
 * a control point whose proxy ext supports event detection.  It is
 * used to enable or disable detection on the device.
 */
public class BEventDetectionCtrlExt extends BPointExtension {

////////////////////////////////////////////////////////////////
// Property: enableDetection 
////////////////////////////////////////////////////////////////

   /**
    * This property controls whether event detection is turned on or off.
    */
   public static final Property enableDetection = newProperty(8, new BStatusBoolean(true, BStatus.nullStatus), null);
   
   /**
    * This property controls whether event detection is turned on or off.
    */
   public BStatusBoolean getEnableDetection() {return (BStatusBoolean)get(enableDetection);}
   /**
    * This property controls whether event detection is turned on or off.
    */
   public void setEnableDetection(BStatusBoolean v) {set(enableDetection, v, null);}
   
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEventDetectionCtrlExt.class);


//////////////////////////////////////////////////////////////////////////
// Life cycle events
//////////////////////////////////////////////////////////////////////////

   @Override
   public void onExecute(BStatusValue out, Context cx)
   {
      // The status is compared with the one from the previous execute, so a write happens only on
      // a transition into a valid status.
      BStatus newStatus = out.getStatus();
      try
      {
         // On the first execute previousStatus is null, so nothing is written until a second
         // execute.
         if (previousStatus != null && newStatus.isValid())
         {
            BControlPoint parentPoint = (BControlPoint)getParentPoint();
            BAbstractProxyExt driverProxy = parentPoint.getProxyExt();
   
            if (driverProxy instanceof BProxyExt)
            {
               if (previousStatus.isDown())
               {
                  if (((BProxyExt)driverProxy).getTuningPolicy().getWriteOnUp())
                  {
                     // write to the device
                     eventDetectionControl(null);
                  }
               }
               else if (previousStatus.isDisabled())
               {
                  if (((BProxyExt)driverProxy).getTuningPolicy().getWriteOnEnabled())
                  {
                     // write to the device
                     eventDetectionControl(null);
                  }
               }
            }
         }
      }
      finally
      {
         // The update sits in finally so the next execute compares against this status even if the
         // device write throws.
         previousStatus = newStatus;
      }
   }

   /**
    * Only a change to enableDetection while running triggers a write; every other change, or any
    * change while not running, goes to the superclass.
    */
   @Override
   public void changed(Property p, Context cx)
   {
      // if the point is running..
      if (isRunning())
      {
         if (p.equals(enableDetection))
         {
            // write to the device
            eventDetectionControl(null);
         }
         else
         {
            super.changed(p, cx);
         }
      }
      else
      {
         super.changed(p, cx);
      }
   }

   @Override
   public void started() throws Exception
   {
      // If the station is already at steady state, the steady-state step runs here; the started
      // flag keeps it from running a second time.
      if (Sys.atSteadyState() && !started)
      {
         atSteadyState();
      }
      super.started();
   }

   @Override
   public void atSteadyState() throws Exception
   {
      // The flag is set before the write below, so the write would pass the started check even
      // without the starting context.
      started = true;

      BAbstractProxyExt proxyExt = ((BControlPoint)getParentPoint()).getProxyExt();

      if (proxyExt instanceof BProxyExt)
      {
         // get the tuning policy for the proxyExt
         BTuningPolicy tuningPolicy = ((BProxyExt)proxyExt).getTuningPolicy();

         if (tuningPolicy.getWriteOnStart())
         {
            eventDetectionControl(starting);
         }
      }

      super.atSteadyState();
   }

   /**
    * Only a control point whose proxy extension implements BIVideoEventDetection is accepted,
    * since writes are made through that interface.
    */
   @Override
   public boolean isParentLegal(BComponent parent)
   {
      if (parent instanceof BControlPoint)
      {
         if (((BControlPoint) parent).getProxyExt() instanceof BIVideoEventDetection)
         {
            return true;
         }
      }
      return false;
   }

   ///////////////////////////////////////////////////////////////////////////
   // Implementation
   ///////////////////////////////////////////////////////////////////////////

   protected void eventDetectionControl(Context cx)
   {

      BStatusBoolean enableDetectionValue = (BStatusBoolean)getEnableDetection().newCopy();

      // A value whose status is not valid is never written to the device.
      if (enableDetectionValue.getStatus().isValid())
      {
         // Get the parent datapoint.
         BControlPoint parentPoint = (BControlPoint)getParentPoint();
         BAbstractProxyExt driverProxy = parentPoint.getProxyExt();
         if (driverProxy instanceof BIVideoEventDetection)
         {
            BIVideoEventDetection videoEventDetectionObject = (BIVideoEventDetection) driverProxy;
            boolean newDetectionValue = enableDetectionValue.getBoolean();
            
            // With a null context, as from changed and onExecute, nothing is written until started
            // is true.
            try
            {
               // Write when starting or once started
               if (cx == starting || started)
               {
                  if (enableDetectionValue.getBoolean())
                  {
                     videoEventDetectionObject.enableDetection();
                  }
                  else
                  {
                     videoEventDetectionObject.disableDetection();
                  }
               }
               
            }
            finally 
            {
               // Records the value in finally, so it is kept even if the enable or disable call
               // throws.
               previousValue = newDetectionValue;
            }
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Fields
   ///////////////////////////////////////////////////////////////////////////

   protected BStatus previousStatus;
   protected boolean started;
   protected boolean previousValue;
   /**
    * A marker context that eventDetectionControl compares by identity to allow the write during
    * startup.
    */
   public static final Context starting = new BasicContext();

}
