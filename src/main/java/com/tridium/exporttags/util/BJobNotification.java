package com.tridium.exporttags.util;

import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

/*
 * BJobNotification.java
 * A notification posted by a job thread.
 */
public final class BJobNotification
   extends BNotification
{
   /*-
   class BJobNotification
   {
     jobOrd   (Ord)
   }
   -*/
   /*@ $com.tridium.exporttags.util.BJobNotification(2046123132)1.0$ @*/

   //region Property "jobOrd"
   /**
    * Ord for the originating job.
    */
   public static final Property jobOrd = newProperty(0, BOrd.NULL, null);

   public BOrd getJobOrd() { return (BOrd)get(jobOrd); }
   public void setJobOrd(BOrd v) { set(jobOrd, v, null); }
   //endregion Property "jobOrd"

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BJobNotification.class);
   
   public BJobNotification()
   {
   }

   /**
    * Records the ord of the job that posted this notification.
    */
   public BJobNotification(BOrd jobOrd)
   {
   	setJobOrd(jobOrd);
   }
}
