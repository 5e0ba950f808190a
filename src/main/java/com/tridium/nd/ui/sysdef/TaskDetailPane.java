/*
 * Lays out a column of task items, each with a state icon and message, above a bottom status label
 * and an auto-scrolling log, and tracks the overall job state and a cancel flag. Subclasses supply
 * the heading and the items through makeTaskItems, and init must run before getPane or reset.
 * Worker code reports progress through setCurrentItem and updateCurrentItemState, which merge each
 * new state through stateTransition so that a later success cannot hide a failure. update folds
 * the item states into one overall state. Cancelling is cooperative: cancel sets a volatile flag,
 * and checkCanceled throws once it is set.
 */
package com.tridium.nd.ui.sysdef;

import javax.baja.gx.BImage;
import javax.baja.job.BJobState;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/** Utility class for laying out the status of various tasks in progress. */
public abstract class TaskDetailPane implements Runnable, ICancelHint
{
  public abstract String getItemListHeading();
  public abstract TaskItem[] makeTaskItems();
  
  public final BWidget getPane()
  {
    if(taskDetailPane == null)
      throw new IllegalStateException("must call init() before getPane()");
    return taskDetailPane;
  }
  
  public void reset()
  {
    // Needs init to have run, since it walks the items and label arrays that init creates.
    log.clear();
    for(int i = 0; i < items.length; i++)
    {
      items[i].state = BJobState.unknown;
      stateMessageLabels[i].setText(stateToLabel(BJobState.unknown));
      stateIconLabels[i].setImage(stateToIcon(BJobState.unknown));
    }
    canceled = false;
    currentItem = null;
    setBottomLabelText("");
    setCancelEnabled(true);
    update();
  }

  public final BTextOutputPane getLog()
  {
    return log;
  }
  
  public final void setBottomLabelText(String text)
  {
    bottomLabel.setText(text);
  }
  
  public void init()
  {
    // The items are fetched once, and both label arrays are indexed in parallel with them.
    items = makeTaskItems();
    stateMessageLabels = new BLabel[items.length];
    stateIconLabels = new BLabel[items.length];
    BGridPane listPane = new BGridPane(1);
    listPane.setHalign(BHalign.left);
    listPane.setValign(BValign.top);
    listPane.add(null, new BLabel(getItemListHeading()));
    BGridPane innerGrid = new BGridPane(4);
    innerGrid.setHalign(BHalign.left);
    innerGrid.setValign(BValign.top);
    // A first row of spacers and null widgets fixes the four-column layout before the item rows.
    innerGrid.add(null, new BBox(16, 0));
    innerGrid.add(null, new BNullWidget());
    innerGrid.add(null, new BBox(10, 0));
    innerGrid.add(null, new BNullWidget());
    for(int i = 0; i < items.length; i++)
    {
      // Each row holds the state icon, the description, a spacer and the state message.
      innerGrid.add(null, stateIconLabels[i] = new BLabel(stateToIcon(BJobState.unknown)));
      innerGrid.add(null, new BLabel(items[i].description));
      innerGrid.add(null, new BBox(0, 16));
      innerGrid.add(null, stateMessageLabels[i] = new BLabel(stateToLabel(BJobState.unknown)));
    }
    listPane.add(null, innerGrid);
    
    listPane.add(null, bottomLabel = new BLabel());
    
    taskDetailPane = new BEdgePane(
        new BBorderPane(listPane, 0, 0, 10, 0),
        null, null, null, log = new BTextOutputPane());
    log.setUseAutoScroll(true);
    update();
  }
  
  protected void setCurrentItem(TaskItem value, BJobState state)
  {
    setCurrentItem(value);
    updateCurrentItemState(state);
  }
  
  protected synchronized void setCurrentItem(TaskItem value)
  {
    currentItem = value;
  }
  
  protected final synchronized TaskItem getCurrentItem()
  {
    return currentItem;
  }
  
  protected final synchronized void updateCurrentItemState(BJobState state)
  {
    // When no item has been set yet, for example a cancel before the first task, the first item
    // takes the state.
    if(currentItem == null)
      currentItem = items[0];
    if(currentItem.state != state)
    {
      // For example, success then failed gives failed, while failed then success stays failed.
      currentItem.state = stateTransition(currentItem.state, state);
      for(int i = 0; i < items.length; i++)
      {
        if(items[i] == currentItem)

        {
          stateMessageLabels[i].setText(stateToLabel(currentItem.state));
          stateIconLabels[i].setImage(stateToIcon(currentItem.state));
          break;
        }
      }
      update();
    }
  }
  
  /** Analyze the items and determine the total state. */
  protected synchronized BJobState update()
  {
    // For example, [success, running, unknown, unknown] yields running, and [success, failed,
    // unknown, unknown] yields failed. A success is adopted only when it is reached at the last
    // item, so the result is success only when the last merge gives success.
    BJobState result = BJobState.unknown;
    for(int i = 0; i < items.length; i++)
    {
      BJobState s = stateTransition(result, items[i].state);
      if(s == BJobState.success)
      {
        // if the last item is 'success' then we figure it's done
        if(i == (items.length - 1))
          return s;
      }
      else
        result = s;
    }
    return result;
  }
  
  /** Determine the state reached when moving from one state to another.
    * Once work has started, only a "failed" or "canceled" state can replace
    * the current one; a "failed" state is never replaced.
    */  
  private BJobState stateTransition(BJobState from, BJobState to)
  {
    // Ordinals 0, 1, 3, 4 and 5 have their own cases; ordinal 2 and any other fall to the default
    // branch.
    if(from == to) 
      return from;
    
    switch(from.getOrdinal())
    {
      case 0: // unknown
        return to;
      
      case 1: // running
        return to == BJobState.unknown ? from : to;
      
      case 3: // canceled
        if(to == BJobState.failed) 
          return to;
        return from;
        
      case 4: // success
        if(to == BJobState.failed || to == BJobState.canceled)
          return to;
        return from;
        
      case 5: // failed
        return from;
        
      default:
        if(to == BJobState.failed || to == BJobState.canceled)
          return to;
        return from;
    }
  }
  
  //////////////////////////////////////////////////////////////////////////
  // cancel support
  //////////////////////////////////////////////////////////////////////////
  
  public boolean isCanceled() { return canceled; }
  
  public void setCancelEnabled(boolean value) { cancelEnabled = value; }
  public boolean isCancelEnabled() { return cancelEnabled; }

  public void cancel() { cancel(true); }
  
  public void checkCanceled() throws ICancelHint.CanceledException
  {
    if(isCanceled()) throw new ICancelHint.CanceledException();
  }
  
  public synchronized void cancel(boolean pending)
  {
    // While cancelling is enabled, the call records the state, blocks further cancels and sets the
    // flag. Once cancelling is disabled, only a non-pending call changes the state, and the flag
    // is left as it is.
    if(isCancelEnabled())
    {
      if(pending)
        updateCurrentItemState(BJobState.canceling);
      else
        updateCurrentItemState(BJobState.canceled);
      setCancelEnabled(false);
      canceled = true;
    }
    else if(!pending) updateCurrentItemState(BJobState.canceled);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // private/protected/public classes
  //////////////////////////////////////////////////////////////////////////
  
  /** Holds the description and state of a task item. */
  protected static class TaskItem
  {
    public TaskItem(String description) { this.description = description; }

    public BJobState state = BJobState.unknown;
    public String description;
  }

  protected static BImage stateToIcon(BJobState state)
  {
    // Ordinals 2 and 3 share the canceled icon, which is loaded from the same image as failed;
    // ordinal 0 and any unlisted ordinal get BImage.NULL.
    switch(state.getOrdinal())
    {
      case 1:
        return runningIcon;
      case 2:
      case 3:
        return canceledIcon; 
      case 4:
        return successIcon;
      case 5:
        return failedIcon;
    }
    return BImage.NULL;
  }
  static 
  { 
    runningIcon   = BImage.make("module://icons/x16/job/running.png"); 
    canceledIcon  = BImage.make("module://icons/x16/job/failed.png");
    successIcon   = BImage.make("module://icons/x16/job/success.png");
    failedIcon    = BImage.make("module://icons/x16/job/failed.png");
  }
  private static final BImage runningIcon, canceledIcon, successIcon, failedIcon;

  //////////////////////////////////////////////////////////////////////////
  // private/protected/public static variables
  //////////////////////////////////////////////////////////////////////////    

  private static Lexicon lex = Lexicon.make("platDaemon");

  protected static String stateToLabel(BJobState state)
  {
    // filter "unknown" to "not started" upon request
    if(state == BJobState.unknown)
      return unknownLabel;
    return state.toString();
  }
  private static final String unknownLabel = 
      lex.getText("TaskDetailPane.status.notStarted");
  
  private BTextOutputPane log;
  private TaskItem[] items;
  private BLabel[] stateMessageLabels;
  private BLabel[] stateIconLabels;
  private TaskItem currentItem = null;
  /**
   * volatile because the cancel command writes it and the worker thread reads it.
   */
  private volatile boolean canceled = false;
  private BWidget taskDetailPane;
  private volatile boolean cancelEnabled = true;
  private BLabel bottomLabel;
}
