/*
 * Forwards the progress of daemon session tasks over a Fox circuit as "taskStatus" messages, one
 * for each started, updated or finished event. Each task is known on the wire by its position in
 * an internal list. That position is assigned when the task is first started and is sent as
 * "taskindex" in every later message. The three listener methods are synchronized on the
 * dispatcher, so list changes and circuit writes are serialized and messages go out in call order.
 * Checked exceptions from writing are wrapped in BajaRuntimeException, while runtime exceptions
 * pass through unchanged.
 */
package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.nre.util.Array;
import javax.baja.sys.BajaRuntimeException;

public class TaskDispatcher implements DaemonSessionTaskListener
{
  public TaskDispatcher(FoxCircuit circuit)
  {
    this.circuit = circuit;
  }
  
  @Override
  public synchronized void taskStarted(DaemonSessionTask task)
  {
    try
    {
      // The task is appended before the message is built, so its index is size()-1. For example,
      // with two tasks already listed, the third is sent as taskindex 2.
      tasks.add(task);
      
      FoxMessage message = new FoxMessage();
      message.add("type",      "taskStatus");
      message.add("id",        "started");
      message.add("title",     task.getTitle());
      message.add("message",   task.getMessage());
      message.add("total",     task.getTotal());
      message.add("immediate", task.isImmediate());
      message.add("taskindex", tasks.size() - 1);
      
      circuit.writeMessage(message);
      circuit.flush();
    }
    catch (RuntimeException re) { throw re; }
    catch (Exception e)         { throw new BajaRuntimeException(e); }
  }

  @Override
  public synchronized void taskUpdated(DaemonSessionTask task)
  {
    try
    {
      // The index is found with indexOf, so it is the same position that the "started" message
      // announced for this task.
      int taskindex = tasks.indexOf(task);
      if (taskindex < 0)
      {
        // An update for a task that was never announced first goes through taskStarted, which
        // sends a "started" message and records the task. This way the receiver knows the index
        // before this "updated" message arrives. The nested call re-enters the same monitor.
        taskStarted(task);
        taskindex = tasks.indexOf(task);
      }
      
      FoxMessage message = new FoxMessage();
      message.add("type",      "taskStatus");
      message.add("id",        "updated");
      message.add("immediate", task.isImmediate());
      message.add("progress",  task.getProgress());
      message.add("message",   task.getMessage());
      message.add("taskindex", taskindex);
      
      circuit.writeMessage(message);
      circuit.flush();
    }
    catch (RuntimeException re) { throw re; }
    catch (Exception e)         { throw new BajaRuntimeException(e); }
  }

  @Override
  public synchronized void taskFinished(DaemonSessionTask task)
  {
    try
    {
      int taskindex = tasks.indexOf(task);
      // A finish for a task that was never started is dropped and no message is written.
      if (taskindex < 0)
      {
        return;
      }
      
      FoxMessage message = new FoxMessage();
      message.add("type",      "taskStatus");
      message.add("id",        "finished");
      message.add("immediate", task.isImmediate());
      message.add("progress",  task.getProgress());
      message.add("message",   task.getMessage());
      message.add("taskindex", taskindex);
      
      circuit.writeMessage(message);
      circuit.flush();
    }
    catch (RuntimeException re) { throw re; }
    catch (Exception e)         { throw new BajaRuntimeException(e); }
  }

  @Override
  public boolean isCancelEnabled()
  {
    // Cancelling a task is not offered through this listener.
    return false;
  }
  
  /**
   * A task's position in this list is its identity on the wire, found again by indexOf on each
   * update or finish.
   */
  private Array<DaemonSessionTask> tasks = new Array<>(DaemonSessionTask.class);
  private FoxCircuit circuit;
}
