/*
 * Receives cloud commands, places each in one of several priority queues, tells the cloud whether
 * it was accepted, and runs the queued commands one at a time under a timeout. The queues are this
 * component's BCloudCommandQueue children, kept sorted by priority value in orderedQueues. enqueue
 * picks a queue, sends an accept or reject response through the device's connector, and submits
 * one executeCommand task to the single-thread manager for each accepted command. executeCommand
 * takes the next command from the lowest-valued queue that has one, runs it on a second
 * single-thread executor, waits up to commandTimeout, then sends a completion or error message and
 * dequeues the command. started must run before enqueue, because it sets the executors, parentExt
 * and orderedQueues.
 */
package com.tridium.nc.cmds;

import com.tridium.cloud.client.BICloudConnector;
import com.tridium.nc.BCloudDevice;
import com.tridium.nc.CloudUtilities;
import com.tridium.nc.devices.CloudDecodeMsg;
import com.tridium.nc.devices.CloudEncodeMsg;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.ExecutorUtil;

/**
 * BCloudCommandExecutor
 */
@NiagaraType
@NiagaraProperties(
  {
    // Upper bound, one minute by default, that executeCommand waits for a running command before
    // cancelling it and reporting a timeout; read on each execution, so a change applies to the
    // next command.
    @NiagaraProperty(
            name = "commandTimeout",
            type = "BRelTime",
            defaultValue = "BRelTime.makeMinutes(1)"
    ),
    @NiagaraProperty(
            name = "defaultCommandQueue",
            type = "BCloudCommandQueue",
            defaultValue = "new BCloudCommandQueue()"
    ),
    @NiagaraProperty(
            name = "SentienceCommandQueue",
            type = "BCloudCommandQueue",
            defaultValue = "new BCloudCommandQueue()",
            flags = Flags.READONLY | Flags.HIDDEN
    )
  }
)
public class BCloudCommandExecutor extends BComponent
{

   /* ------------------------------------------------------------
    *  Fields
    * ------------------------------------------------------------ */

   //region Property "commandTimeout"

   /**
    * Slot for the {@code commandTimeout} property.
    * @see #getCommandTimeout
    * @see #setCommandTimeout
    */
   public static final Property commandTimeout = newProperty(0, BRelTime.makeMinutes(1), null);

   /**
    * Get the {@code commandTimeout} property.
    * @see #commandTimeout
    */
   public BRelTime getCommandTimeout() { return (BRelTime)get(commandTimeout); }

   /**
    * Set the {@code commandTimeout} property.
    * @see #commandTimeout
    */
   public void setCommandTimeout(BRelTime v) { set(commandTimeout, v, null); }

   //endregion Property "commandTimeout"

   //region Property "defaultCommandQueue"

   /**
    * Slot for the {@code defaultCommandQueue} property.
    * @see #getDefaultCommandQueue
    * @see #setDefaultCommandQueue
    */
   public static final Property defaultCommandQueue = newProperty(0, new BCloudCommandQueue(), null);

   /**
    * Get the {@code defaultCommandQueue} property.
    * @see #defaultCommandQueue
    */
   public BCloudCommandQueue getDefaultCommandQueue() { return (BCloudCommandQueue)get(defaultCommandQueue); }

   /**
    * Set the {@code defaultCommandQueue} property.
    * @see #defaultCommandQueue
    */
   public void setDefaultCommandQueue(BCloudCommandQueue v) { set(defaultCommandQueue, v, null); }

   //endregion Property "defaultCommandQueue"

   //region Property "SentienceCommandQueue"

   /**
    * Slot for the {@code SentienceCommandQueue} property.
    * @see #getSentienceCommandQueue
    * @see #setSentienceCommandQueue
    */
   public static final Property SentienceCommandQueue = newProperty(Flags.READONLY | Flags.HIDDEN, new BCloudCommandQueue(), null);

   /**
    * Get the {@code SentienceCommandQueue} property.
    * @see #SentienceCommandQueue
    */
   public BCloudCommandQueue getSentienceCommandQueue() { return (BCloudCommandQueue)get(SentienceCommandQueue); }

   /**
    * Set the {@code SentienceCommandQueue} property.
    * @see #SentienceCommandQueue
    */
   public void setSentienceCommandQueue(BCloudCommandQueue v) { set(SentienceCommandQueue, v, null); }

   //endregion Property "SentienceCommandQueue"

   //region Type

   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCloudCommandExecutor.class);

   //endregion Type

   //region Component overrides
   @Override
   public void started() throws Exception
   {
      // The hidden queue's priority is set before updatePriorityQueues so that the sort already
      // places it by its new value.
      super.started();
      getSentienceCommandQueue().setPriority(BCloudCommandQueue.getHighestPriority());
      updatePriorityQueues();
      // The cast fails with a ClassCastException if this component is not placed under a
      // BCloudCommandsDeviceExt; enqueue and executeCommand reach the device through this
      // reference.
      parentExt = (BCloudCommandsDeviceExt) getParent();
      // Two single-thread executors are used so the manager thread can block in future.get with a
      // timeout while the executor thread runs the command; with one thread each, only one command
      // runs and only one is awaited at a time.
      manager = ExecutorUtil.newSingleThreadBackgroundExecutor("nCloudDriver.commandManager", 1L, TimeUnit.MINUTES);
      executor = ExecutorUtil.newSingleThreadBackgroundExecutor("nCloudDriver.commandExecutor", 1L, TimeUnit.MINUTES);
   }

   @Override
   public void stopped() throws Exception
   {
      super.stopped();
      // ExecutorService.shutdown stops new submissions but lets tasks already submitted finish.
      manager.shutdown();
      executor.shutdown();
   }

   @Override
   public void changed(Property prop, Context context)
   {
      handleChange(prop);
   }

   @Override
   public void added(Property prop, Context context)
   {
      handleChange(prop);
   }

   @Override
   public void removed(Property prop, BValue oldValue, Context context)
   {
      handleChange(prop);
   }

   // Re-sorts the queues only while running and only for dynamic slots holding a
   // BCloudCommandQueue; the frozen queue properties are covered by the sort in started.
   private void handleChange(Property prop)
   {
      if (!isRunning()) return;

      if (prop.isDynamic() && prop.getType() == BCloudCommandQueue.TYPE)
      {
         updatePriorityQueues();
      }
   }
   //endregion Component overrides

   //region Methods

   /**
    * Enqueue the message handler into the proper queue
    *
    * @param handler -  callback handler
    */
   public void enqueue(MessageCallbackHandler handler)
   {
      // Assumes the handler's message implements ICloudCommand; its priority value picks the
      // queue.
      ICloudCommand msg = (ICloudCommand) handler.getMessage();
      int priority = msg.getPriority();
      BCloudCommandQueue targetQueue = null;

      // start from the largest priority value (larger values are lower priority)
      for (int lcv = orderedQueues.length - 1; lcv >= 0; lcv--)
      {
         if (orderedQueues[lcv].getPriority() <= priority)
         {
            targetQueue = orderedQueues[lcv];
            break;
         }
      }

      // if no queue is found to match, use the highest priority queue
      if ((targetQueue == null) && (orderedQueues.length > 0))
      {
         targetQueue = orderedQueues[0];
      }

      // check the policy prior to responding with queued
      BCloudDevice cloudDevice = (BCloudDevice) parentExt.getDevice();
      CloudEncodeMsg enqueueResp = handler.getCallback().getResponse();
      BICloudConnector connector = cloudDevice.resolveConnector();
      // The correlation id, keyed by the device's CORRELATIONID constant, ties the response to the
      // incoming request's message id.
      Map<String, Object> responseProps = new HashMap<>();
      responseProps.put(cloudDevice.getConstant("CORRELATIONID"), handler.getMessageId());

      Map<String, Object> response;
      boolean suppress = false;
      boolean invokeManager = false;
      // Checked before any queue is touched, so a disabled command is refused as forbidden and
      // never stored.
      if (!handler.getCallback().enabled())
      {
         response = handler.getCallback().getResponseParams(handler.getMessageId(),
                                                            (CloudDecodeMsg) handler.getMessage(),
                                                            cloudDevice.getNumericConstant("CMD_ERR_CODE_FORBIDDEN"),
                                                            cloudDevice.getConstant("ERR_ACCESS_NOT_ALLOWED"));
         log.info(() -> String.format("Incoming request not enqueued because the %s command is disabled %s",
                                      handler.getMessage().getCommand(), handler.getMessageId()));
      }
      else if ((targetQueue != null) &&
               (targetQueue.enqueue(handler)))
      {
         log.finer(String.format("CommandExecutor enqueued command %s at priority %d",
                                 handler.getMessageId(), targetQueue.getPriority()));
         invokeManager = true;
         response = handler.getCallback().getResponseParams(handler.getMessageId(),
                                                            (CloudDecodeMsg) handler.getMessage(),
                                                            cloudDevice.getNumericConstant("CMD_ERR_CODE_OK"),
                                                            "");
         // Only the accepted branch can suppress the status response, so forbidden and unavailable
         // replies are always sent.
         suppress = msg.getSuppressStatusResponse();
      }
      else
      {
         // Covers both a missing queue and a queue whose own enqueue returned false.
         response = handler.getCallback().getResponseParams(handler.getMessageId(),
                                                            (CloudDecodeMsg) handler.getMessage(),
                                                            cloudDevice.getNumericConstant("CMD_ERR_CODE_UNAVAILABLE"),
                                                            cloudDevice.getConstant("ERR_UNAVAILABLE"));
         log.warning(() -> String.format("Unable to enqueue command %s at priority %d %s",
                                         handler.getMessage().getCommand(), priority, handler.getMessageId()));
      }

      if (!suppress)
      {
         log.finer(() -> String.format("CommandExecutor sending enqueued response at %d %s",
                                       BAbsTime.now().getMillis(),
                                       handler.getMessageId()));
         // The send is asynchronous; the result is only logged here and does not affect whether
         // the command runs, and the manager may start the command before the send completes.
         connector.sendMessage(enqueueResp.encode(response), enqueueResp.getProperties(responseProps))
                  .whenComplete((resp, err) -> {
                     if (err != null)
                     {
                        log.warning(() -> "failed to send command enqueued message " + handler.getMessageId());
                     }
                     else
                     {
                        log.fine(() -> String.format("Command enqueued message sent successfully at %d %s",
                                                     BAbsTime.now().getMillis(),
                                                     handler.getMessageId()));
                     }
                  });

      }

      //notify the manager that a command was queued.
      if (invokeManager)
      {
         log.finer(String.format("CommandExecutor enqueue notifying manager %s", handler.getMessageId()));
         // Exactly one executeCommand task is submitted per accepted command, so the manager's
         // task count matches the number of commands waiting.
         manager.submit((Runnable) this::executeCommand);
      }

      log.finer(String.format("CommandExecutor enqueue exiting %s", handler.getMessageId()));
   }

   /**
    * Invoked by the manager thread when a new command has been enqueued.  The manager will
    * search the queues, in priority order, looking for the next command to be executed.
    */
   private void executeCommand()
   {
      MessageCallbackHandler commandHandler = null;
      BCloudCommandQueue commandQueue = null;
      // Scans in ascending priority value, so lower values run first; getNextToExecute returning
      // null means that queue has nothing ready.
      for (BCloudCommandQueue queue : orderedQueues)
      {
         commandHandler = queue.getNextToExecute();
         if (commandHandler != null)
         {
            commandQueue = queue;
            break;
         }
      }
      // No command is taken, nothing is sent and no queue is changed.
      if (commandHandler == null)
      {
         log.info("executeCommand was invoked but no pending commands were found.");
         return;
      }

      log.finer(String.format("CommandExecutor executing command %s at priority %d",
                              commandHandler.getMessageId(), commandQueue.getPriority()));
      // The status is set after submission, so the command may already be running when it is
      // marked Executing.
      Future<?> future = executor.submit(commandHandler::execute);
      commandHandler.setStatus(BCloudCommandStatus.Executing);

      BCloudDevice cloudDevice = (BCloudDevice) parentExt.getDevice();
      ICloudCommand cmd = (ICloudCommand) commandHandler.getMessage();
      Map<String, Object> response = new HashMap<>();
      Map<String, Object> responseProps = new HashMap<>();
      CloudEncodeMsg resultMsg;

      // A suppressed command reports through the callback's own response message, while others
      // report through a new event request message built by the device's factory.
      if (cmd.getSuppressStatusResponse())
      {
         resultMsg = commandHandler.getCallback().getResponse();
      }
      else
      {
         resultMsg = cloudDevice.getFactory().createNewEventRequestMsg();
      }
      // suppress stays false in every catch branch, so failures are always reported; only a
      // suppressed command that finished normally skips the completion message.
      boolean suppress = false;
      try
      {
         log.finer("CommandExecutor waiting for command to finish " + commandHandler.getMessageId());
         // The timeout converts to milliseconds, e.g. the default one minute waits 60000 ms.
         future.get(getCommandTimeout().getMillis(), TimeUnit.MILLISECONDS);
         log.finer("CommandExecutor command finished " + commandHandler.getMessageId());
         suppress = cmd.getSuppressStatusResponse();
         if (!suppress)
         {
            response.put(cloudDevice.getConstant("EVENTS"),
                         CloudUtilities.buildEvent(cloudDevice, commandHandler.getMessageId(),
                                                   cloudDevice.getNumericConstant("CMD_RESP_CODE_DONE"),
                                                   cloudDevice.getConstant("RESP_DONE")));
         }
      }
      catch (TimeoutException e)
      {
         log.info("Cloud command timeout occurred. " + commandHandler.getMessageId());
         // cancel(true) interrupts the executor thread; whether the command stops depends on it
         // reacting to interruption.
         future.cancel(true);
         if (cmd.getSuppressStatusResponse())
         {
            response = commandHandler.getCallback()
                                     .getResponseParams(commandHandler.getMessageId(),
                                                        (CloudDecodeMsg) commandHandler.getMessage(),
                                                        cloudDevice.getNumericConstant("CMD_ERR_CODE_TIMEOUT"),
                                                        cloudDevice.getConstant("ERR_TIMEOUT"));
         }
         else
         {
            response.put(cloudDevice.getConstant("EVENTS"),
                         CloudUtilities.buildEvent(cloudDevice, commandHandler.getMessageId(),
                                                   cloudDevice.getNumericConstant("CMD_ERR_CODE_TIMEOUT"),
                                                   cloudDevice.getConstant("ERR_TIMEOUT")));
         }

      }
      catch (InterruptedException e)
      {
         log.warning("Cloud command control thread interrupted while command was executing. " +
                     commandHandler.getMessageId());
         future.cancel(true);
         if (cmd.getSuppressStatusResponse())
         {
            response = commandHandler.getCallback()
                                     .getResponseParams(commandHandler.getMessageId(),
                                                        (CloudDecodeMsg) commandHandler.getMessage(),
                                                        cloudDevice.getNumericConstant("CMD_ERR_CODE_UNAVAILABLE"),
                                                        cloudDevice.getConstant("ERR_UNAVAILABLE"));
         }
         else
         {
            response.put(cloudDevice.getConstant("EVENTS"),
                         CloudUtilities.buildEvent(cloudDevice, commandHandler.getMessageId(),
                                                   cloudDevice.getNumericConstant("CMD_ERR_CODE_UNAVAILABLE"),
                                                   cloudDevice.getConstant("ERR_UNAVAILABLE")));
         }
         // Restores the interrupt flag that future.get cleared, so the manager thread still sees
         // it.
         Thread.currentThread().interrupt();
      }
      catch (ExecutionException e)
      {
         log.log(Level.WARNING, String.format("Cloud command %s threw an exception: %s",
                                              commandHandler.getMessageId(), e));
         if (cmd.getSuppressStatusResponse())
         {
           response = commandHandler.getCallback()
                                    .getResponseParams(commandHandler.getMessageId(),
                                                       (CloudDecodeMsg) commandHandler.getMessage(),
                                                       cloudDevice.getNumericConstant("CMD_ERR_CODE_FAILURE"),
                                                       cloudDevice.getConstant("ERR_BAD_REQUEST"));
           // For suppressed commands the exception's cause is attached under the device's
           // RESPONSE_PARAMETERS constant, next to the failure code.
           Map<String, Object> responseParams = new HashMap<>();
           responseParams.put("exception", e.getCause());
           response.put(cloudDevice.getConstant("RESPONSE_PARAMETERS"), responseParams);
         }
         else
         {
           response.put(cloudDevice.getConstant("EVENTS"),
                        CloudUtilities.buildEvent(cloudDevice, commandHandler.getMessageId(),
                                                  cloudDevice.getNumericConstant("CMD_ERR_CODE_FAILURE"),
                                                  cloudDevice.getConstant("ERR_BAD_REQUEST")));
         }
      }

      // Set on every path that reaches here, including timeout, interrupt and failure.
      commandHandler.setStatus(BCloudCommandStatus.Done);

      if (!suppress)
      {
         // Final copies are needed because the lambda cannot capture the reassigned loop
         // variables.
         BCloudCommandQueue finalCommandQueue = commandQueue;
         MessageCallbackHandler finalCommandHandler = commandHandler;
         BICloudConnector connector = cloudDevice.resolveConnector();
         // responseProps is empty here, unlike in enqueue, so no correlation property is added to
         // the completion message.
         connector.sendMessage(resultMsg.encode(response),
                               resultMsg.getProperties(responseProps))
                  .whenComplete((resp, err) -> {
                     // The command leaves its queue only after the send finishes, success or not,
                     // so it keeps occupying queue space while the message is in flight.
                     if (err != null)
                     {
                        // the command is complete even though its completion message was not sent
                        finalCommandQueue.dequeue(finalCommandHandler);
                        log.warning(() -> "failed to send command completion message. " +
                                          finalCommandHandler.getMessageId());
                     }
                     else
                     {
                        // now that the command is complete, remove it from the queue to free up space
                        if (!finalCommandQueue.dequeue(finalCommandHandler))
                        {
                           log.info(() -> "Unable to find command handler in expected queue. " +
                                          finalCommandHandler.getMessageId());
                        }
                        log.fine(() -> String.format("Command completion message sent successfully at %d %s",
                                                     BAbsTime.now().getMillis(),
                                                     finalCommandHandler.getMessageId()));
                     }
                  });
      }
      else
      {
         // Nothing is sent, so no completion callback exists to dequeue the command later.
         commandQueue.dequeue(commandHandler); // suppressed messages are immediately removed instead of waiting for sending completion callback
         log.finer("CommandExecutor command dequeued " + commandHandler.getMessageId());
      }

      log.finer(String.format("CommandExecutor executeCommand exiting %s", commandHandler.getMessageId()));
   }

   // Rebuilt from the current children, so queues added or removed become visible to enqueue and
   // executeCommand. Arrays.sort on objects is stable, so queues with equal priority keep their
   // child order.
   void updatePriorityQueues()
   {
      orderedQueues = getChildren(BCloudCommandQueue.class);
      Arrays.sort(orderedQueues, Comparator.comparingInt(BCloudCommandQueue::getPriority));
   }
   //endregion Methods

   //region Fields

   private static final Logger log = Logger.getLogger("ncloud.command");
   private ExecutorService executor;
   private ExecutorService manager;
   // Null until started calls updatePriorityQueues, so enqueue and executeCommand both rely on
   // started having run.
   private BCloudCommandQueue[] orderedQueues = null;
   // Set in started from the parent; used to resolve the cloud device for constants, factory and
   // connector.
   private BCloudCommandsDeviceExt parentExt;

   //endregion Fields

}
