package com.tridium.nc.cmds;

import java.util.ArrayList;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCloudCommandQueue
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
            name = "priority",
            type = "BInteger",
            defaultValue = "BInteger.make(LOWEST_PRIORITY)",
            facets = {
                    @Facet(name = "BFacets.MIN",   value = "HIGHEST_PRIORITY"),
                    @Facet(name = "BFacets.MAX",   value = "LOWEST_PRIORITY")
            }
    ),
    @NiagaraProperty(
            name = "maxSize",
            type = "BInteger",
            defaultValue = "BInteger.make(20)",
            facets = {
                    @Facet(name = "BFacets.MIN",   value = "1"),
                    @Facet(name = "BFacets.MAX",   value = "1024")
            }
    )
  }
)

public class BCloudCommandQueue extends BComponent
{
   // Smaller values mean higher priority; the executor sorts ascending and searches from index 0.
   private static final int HIGHEST_PRIORITY = 0;
   private static final int LOWEST_PRIORITY  = 255;

   /* ------------------------------------------------------------
    *  Fields
    * ------------------------------------------------------------ */

   //region Property "priority"

   /**
    * Slot for the {@code priority} property.
    * @see #getPriority
    * @see #setPriority
    */
   public static final Property priority = newProperty(0, BInteger.make(LOWEST_PRIORITY).getInt(), BFacets.make(BFacets.make("min", HIGHEST_PRIORITY), BFacets.make("max", LOWEST_PRIORITY)));

   /**
    * Get the {@code priority} property.
    * @see #priority
    */
   public int getPriority() { return getInt(priority); }

   /**
    * Set the {@code priority} property.
    * @see #priority
    */
   public void setPriority(int v) { setInt(priority, v, null); }

   //endregion Property "priority"

   //region Property "maxSize"

   /**
    * Slot for the {@code maxSize} property.
    * @see #getMaxSize
    * @see #setMaxSize
    */
   public static final Property maxSize = newProperty(0, BInteger.make(20).getInt(), BFacets.make(BFacets.make("min", 1), BFacets.make("max", 1024)));

   /**
    * Get the {@code maxSize} property.
    * @see #maxSize
    */
   public int getMaxSize() { return getInt(maxSize); }

   /**
    * Set the {@code maxSize} property.
    * @see #maxSize
    */
   public void setMaxSize(int v) { setInt(maxSize, v, null); }

   //endregion Property "maxSize"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCloudCommandQueue.class);

   //endregion Type

   //region Component overrides

   @Override
   public void started() throws Exception
   {
      super.started();
      // ensureCapacity only grows storage; the real limit is enforced in enqueue against maxSize.
      queue.ensureCapacity(getMaxSize());
   }

   @Override
   public void changed(Property prop, Context context)
   {
      if (!isRunning()) return;

      if (maxSize.equals(prop))
      {
         // Lowering maxSize does not drop handlers already queued; new ones are refused until the
         // size falls below the limit.
         queue.ensureCapacity(getMaxSize());
      }
      else if (BCloudCommandQueue.priority.equals(prop))
      {
         // A priority change reorders the parent executor's queues so searches keep priority
         // order.
         BCloudCommandExecutor executor =  (BCloudCommandExecutor)getParent();
         if (executor != null)
         {
            executor.updatePriorityQueues();
         }
      }

   }

   @Override
   public boolean isParentLegal(BComponent parent) { return parent instanceof BCloudCommandExecutor; }

   //endregion Component overrides

   //region Methods

   /**
    * Enqueue the message callback handler, iff the queue is not full
    * @param handler the handler to enqueue
    * @return true, if the command was enqueued
    */
   public boolean enqueue(MessageCallbackHandler handler)
   {
      boolean result = false;
      // Done and Executing handlers still count toward the size until they are removed.
      if (queue.size() < getMaxSize())
      {
         queue.add(handler);
         result = true;
      }
      return result;
   }

   /**
    * Removes and returns the first command in the queue
    * @return  message callback handler, or null if the queue is empty
    */
   public MessageCallbackHandler dequeue()
   {
      if (queue.size() == 0)
      {
         return null;
      }
      else
      {
         return queue.remove(0);
      }
   }

   boolean dequeue(MessageCallbackHandler handler)
   {
      // Removes by equality; returns false when the handler is absent, for example if it was
      // already taken.
      return queue.remove(handler);
   }

   MessageCallbackHandler getNextToExecute()
   {
      // Handlers are kept in arrival order, so the oldest Enqueued one is returned first.
      for (MessageCallbackHandler mch : queue) {
         if (mch.getStatus() == BCloudCommandStatus.Enqueued)
         {
            return mch;
         }
      }
      return null;
   }

   public static int getHighestPriority() {return HIGHEST_PRIORITY;}
   public static int getLowestPriority() {return LOWEST_PRIORITY;}

   private final ArrayList<MessageCallbackHandler> queue = new ArrayList<>();
   
}
