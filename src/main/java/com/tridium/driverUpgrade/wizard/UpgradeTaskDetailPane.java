/*
 * Base class for a progress pane that shows a list of task items, each with a state icon and
 * label, above a scrolling log. Subclasses supply the items and the heading; init must run first,
 * because it builds the widgets and arrays that getPane, reset, setBottomContent and the state
 * methods use. Callers pick the current item and push new job states to it; stateTransition
 * decides whether a new state replaces the old one, and update combines all item states into one
 * overall state. Cancelling moves the current item to canceling or canceled and sets a volatile
 * flag that checkCanceled turns into a CanceledException.
 */
package com.tridium.driverUpgrade.wizard;

import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BTextOutputPane;

import javax.baja.gx.BImage;
import javax.baja.job.BJobState;
import javax.baja.platform.ICancelHint;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * UpgradeTaskDetailPane is a UI pane showing the state of a list
 * of task items together with a log.
 */
public abstract class UpgradeTaskDetailPane
  implements Runnable, ICancelHint
{
  /**
   * Content for an item in a UpgradeTaskDetailPane.
   */
  protected static class TaskItem
  {
    public TaskItem(String description)
    {
      this.description = description;
    }

    /**
     * Each item starts as unknown, which the pane shows with the lexicon "not started" text and no
     * icon.
     */
    public BJobState state = BJobState.unknown;
    public String description;
  }


  ////////////////////////////////////////////////////////////////
  // Abstracts
  ////////////////////////////////////////////////////////////////

  /** Returns the heading for the list of task items. */
  public abstract String getItemListHeading();
  
  /**
   * Creates the list of items to be shown in the pane.
   */
  public abstract TaskItem[] makeTaskItems();

  ////////////////////////////////////////////////////////////////
  // UpgradeTaskDetailPane
  ////////////////////////////////////////////////////////////////
  
  /**
   * Get the widget for this model.
   */
  public final BWidget getPane()
  {
    if (taskDetailPane == null)
      throw new IllegalStateException("must call init() before getPane()");
    return taskDetailPane;
  }

  /**
   * Clear the log and reset the model to its initial state.
   */
  public void reset()
  {
    // reset uses the arrays and log built by init, so it also needs init to have run first; it
    // re-enables cancel and clears the current item.
    log.clear();
    for(int i=0; i<items.length; ++i)
    {
      items[i].state = BJobState.unknown;
      stateMessageLabels[i].setText(stateToLabel(BJobState.unknown));
      stateIconLabels[i].setImage(stateToIcon(BJobState.unknown));
    }
    canceled = false;
    currentItem = null;
    
    setCancelEnabled(true);
    update();
  }

  /**
   * Get the log text output pane.
   */
  public final BTextOutputPane getLog()
  {
    return log;
  }

  public void setBottomContent(BWidget bw)
  {
    if (bottomPane == null)
      throw new IllegalStateException("must call init() before setBottomContent()");
    // A widget that already has a parent is detached first, so the same widget can be moved into
    // the bottom area.
    if (bw.getParentWidget() != null)
      bw.getParentWidget().remove(bw);
    this.bottomPane.setCenter(bw);
  }

  public void setBottomContentLabel(String text)
  {
    BLabel label = new BLabel(text);
    label.setHalign(BHalign.left);
    this.bottomPane.setCenter(label);
  }
  
  
  public void init()
  {
    items = makeTaskItems();
    stateMessageLabels = new BLabel[items.length];
    stateIconLabels = new BLabel[items.length];
    BGridPane listPane = new BGridPane(1);
    listPane.setHalign(BHalign.left);
    listPane.setValign(BValign.top);
    
    // A null or empty heading adds no heading row at all, rather than an empty label.
    if (getItemListHeading() != null && getItemListHeading().length() > 0)
      listPane.add(null, new BLabel(getItemListHeading()));
    BGridPane innerGrid = new BGridPane(4);
    innerGrid.setHalign(BHalign.left);
    innerGrid.setValign(BValign.top);
    // This first row of the four-column grid holds only spacers: a 16-wide box sets the icon
    // column and a 10-wide box the gap before the state labels.
    innerGrid.add(null, new BBox(16, 0));
    innerGrid.add(null, new BNullWidget());
    innerGrid.add(null, new BBox(10, 0));
    innerGrid.add(null, new BNullWidget());
    for(int i=0; i<items.length; ++i)
    {
      // Each item row is icon, description, a 16-high spacer, then state text, and the label
      // arrays share the item's index so later updates can find them.
      innerGrid.add(null, stateIconLabels[i] = new BLabel(stateToIcon(BJobState.unknown)));
      innerGrid.add(null, new BLabel(items[i].description));
      innerGrid.add(null, new BBox(0,16));
      innerGrid.add(null, stateMessageLabels[i] = new BLabel(stateToLabel(BJobState.unknown)));
    }
    listPane.add(null, innerGrid);
   
    // The item list sits on top, the bottom area is an edge pane whose side slot holds a 0-by-50
    // box to reserve height, and the log fills the centre.
    taskDetailPane = new BEdgePane(new BBorderPane(listPane, 0, 0, 10, 0),
                                   bottomPane = new BEdgePane(null, null, new BBox(0,50), null, null),
                                   null,
                                   null,
                                   this.log = new BTextOutputPane());
    log.setUseAutoScroll(true);
    update();
  }

  /**
   * Set current item and its corresponding state.
   */
  protected void setCurrentItem(TaskItem item, BJobState state)
  {
    setCurrentItem(item);
    updateCurrentItemState(state);
  }

  /**
   * Set the current item.
   */
  protected synchronized void setCurrentItem(TaskItem item)
  {
    this.currentItem = item;
  }

  /**
   * Get the current item.
   */
  protected final synchronized TaskItem getCurrentItem()
  {
    return this.currentItem;
  }

  /**
   * Set the current item's state.
   */
  protected synchronized void updateCurrentItemState(BJobState state)
  {
    // With no current item set, the state goes to the first item.
    if ( this.currentItem == null )
  	  this.currentItem = items[0];
    // Setting the same state again does nothing; otherwise stateTransition may keep the old state,
    // and the labels and overall state are refreshed either way.
    if ( this.currentItem.state != state )
    {
      this.currentItem.state = stateTransition(this.currentItem.state, state);

      // The matching row is found by identity, so the current item must be one of the objects
      // returned by makeTaskItems.
      for(int i=0; i<items.length; i++)
      {
        if ( items[i] == this.currentItem )
        {
          stateMessageLabels[i].setText(stateToLabel(this.currentItem.state));
          stateIconLabels[i].setImage(stateToIcon(this.currentItem.state));
          break;
        }
      }
      update();
    }
  }

  /**
   * Computes and returns the overall state of all items.
   */
  protected synchronized BJobState update()
  {
    // With no items the overall state is unknown.
    BJobState result = BJobState.unknown;
    for (int i = 0; i < items.length; i++)
    {
      BJobState s = stateTransition(result, items[i].state);
      // A success result is not kept in result, so the next item is combined with the last
      // non-success state; the overall state is success only if combining the last item yields
      // success.
      if (s == BJobState.success)
      {
        if (i == items.length - 1) return s;
      }
      else
      {
        result = s;
      }
    }

    return result;
  }

  /**
   * Equal states return unchanged; otherwise the from state's ordinal decides who wins: for
   * ordinals 0 and 1 the new state mostly wins, for 3 only failed replaces it, for 4 and any other
   * not listed only failed or canceled do, and 5 is never replaced.
   */
  private BJobState stateTransition(BJobState from, BJobState to)
  {
    if (from == to) return from;

    // switch on the job state ordinal
    switch(from.getOrdinal())
    {
      case 0: return to;
      // A move to unknown is ignored here, so an item cannot fall back to not started.
      case 1: return to == BJobState.unknown ? from : to;
      case 3: return to == BJobState.failed ? to : from;
      case 4:
        return to == BJobState.failed || to == BJobState.canceled ? to : from;
      case 5: return from;

      default:
        return to == BJobState.failed || to == BJobState.canceled ? to : from;
    }
  }

  public boolean isCanceled()
  {
    return this.canceled;
  }

  public void setCancelEnabled(boolean enabled)
  {
    this.cancelEnabled = enabled;
  }

  public boolean isCancelEnabled()
  {
    return this.cancelEnabled;
  }
  
  /**
   * Cancel, setting the current item's state to canceling.
   */
  public void cancel()
  {
    cancel(true);
  }
  
  /**
   * Lets long-running work stop at safe points by throwing once cancel has set the flag.
   */
  public void checkCanceled() throws CanceledException
  {
    if(isCanceled())
    {
      throw new CanceledException();
    }
  }

  /**
   * Set the current item's state to canceling if pending
   * is true, otherwise set it to canceled.
   */
  public synchronized void cancel(boolean pending)
  {
    // Only the first cancel while enabled records the cancellation and disables further cancels;
    // later calls with pending false still move the item to canceled, so a pending cancel can be
    // finished.
    if ( this.isCancelEnabled() )
    {
      if ( pending )
      {
        updateCurrentItemState(BJobState.canceling);
      }
      else
      {
        updateCurrentItemState(BJobState.canceled);
      }

      setCancelEnabled(false);
      this.canceled = true;
    }
    else if ( !pending )
    {
      updateCurrentItemState(BJobState.canceled);
    }
  }

  /**
   * Convert a JobState to an icon.
   */
  protected static BImage stateToIcon(BJobState state)
  {
    // switch on the job state ordinal
    switch(state.getOrdinal())
    {
      // Ordinals 2 and 3 share the canceled icon; any ordinal not listed gets BImage.NULL, so the
      // icon is blank.
      case 1:  return runningIcon;
      case 2:
      case 3:  return canceledIcon;
      case 4:  return successIcon;
      case 5:  return failedIcon;
      default: return BImage.NULL;
    }
  }

  /**
   * Convert a JobState to a string.
   */
  protected static String stateToLabel(BJobState state)
  {
    if ( state == BJobState.unknown )
    {
      return unknownLabel;
    }
    else
    {
      return state.toString();
    }
  }

////////////////////////////////////////////////////////////////
// Private Variables
////////////////////////////////////////////////////////////////
  private BLabel[] stateMessageLabels, stateIconLabels;
  private TaskItem[] items;
  private TaskItem currentItem = null;
  /**
   * Both flags are volatile because isCanceled and isCancelEnabled read them without taking the
   * lock.
   */
  private volatile boolean canceled = false;
  private BWidget taskDetailPane;
  private BTextOutputPane log;
  private BEdgePane bottomPane;
  private volatile boolean cancelEnabled = true;
  
////////////////////////////////////////////////////////////////
// Static Definitions
////////////////////////////////////////////////////////////////

  private static Lexicon LEX = Lexicon.make("driverUpgrade");
  /**
   * The icons are loaded once per class and shared by every pane.
   */
  private static final BImage runningIcon = BImage.make("module://icons/x16/job/running.png");
  private static final BImage canceledIcon = BImage.make("module://icons/x16/job/failed.png");
  private static final BImage successIcon = BImage.make("module://icons/x16/job/success.png");
  private static final BImage failedIcon = BImage.make("module://icons/x16/job/failed.png");
  private static final String unknownLabel = LEX.getText("UpgradeWizard.status.notStarted");
}
