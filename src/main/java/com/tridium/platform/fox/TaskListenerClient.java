/*
 * Receives the "taskStatus" messages that TaskDispatcher writes and replays them onto a local
 * DaemonSessionTaskListener. It builds a new DaemonSessionTask for each "started" message. Tasks
 * are kept in a map keyed by the sender's taskindex, so later "updated" and "finished" messages
 * reach the same object the listener saw at start. Messages of any other type return false and are
 * left for other clients.
 */
package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.util.HashMap;
import java.util.Map;

public class TaskListenerClient implements MessageClient
{
  public TaskListenerClient(DaemonSessionTaskListener pListener)
  {
    // A null listener is replaced by NULL_TASK_LISTENER, so the handler can call the listener
    // without checking for null.
    listener = pListener == null ? DaemonSessionTaskListener.NULL_TASK_LISTENER : pListener;
  }

  @Override
  public boolean handleMessage(FoxMessage message) throws Exception
  {
    if ("taskStatus".equals(message.getString("type")))
    {
      // An unrecognised id matches no case, yet the message is still reported as handled.
      switch (message.getString("id"))
      {
        case "started":
        {
          DaemonSessionTask task = new DaemonSessionTask(
            message.getString("title"),
            message.getString("message"),
            message.getInt("total"));
  
          task.setImmediate(message.getBoolean("immediate"));
          
          // A repeated taskindex replaces the earlier task in the map.
          tasks.put(message.getInt("taskindex"), task);
          
          listener.taskStarted(task);
          
          break;
        }
        case "updated":
        {
          DaemonSessionTask task = tasks.get(message.getInt("taskindex"));
          // Updates for an index that is not in the map are ignored, but the message still counts
          // as handled.
          if (task != null)
          {
            task.setImmediate(message.getBoolean("immediate"));
            task.setProgress(message.getInt("progress"));
            task.setMessage(message.getString("message"));
  
            listener.taskUpdated(task);
          }
          
          break;
        }
        case "finished":
        {
          DaemonSessionTask task = tasks.get(message.getInt("taskindex"));
          if (task != null)
          {
            listener.taskFinished(task);
  
            // The task is removed only after the listener has been told, so close does not report
            // it a second time.
            tasks.remove(message.getInt("taskindex"));
          }
  
          break;
        }
      }
      
      return true;
    }
    return false;
  }

  @Override
  public void close()
  {
    // Every task still in the map is reported finished, so the listener gets an end even for tasks
    // whose "finished" message never arrived.
    tasks.values().forEach(listener::taskFinished);
  }
  
  public Map<Integer, DaemonSessionTask> tasks = new HashMap<>();
  public DaemonSessionTaskListener listener;
}
