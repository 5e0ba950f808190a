/*
 * Keeps an ordered list of chart history items, giving each added item a default chart colour that
 * no other item holds where one is free. Every mutator edits the list and then calls changed(),
 * which forwards to the owner set through setOwner, if any. Batch adds send one notification after
 * all items are appended.
 */
package com.tridium.history.ui.chart;

import java.util.ArrayList;

import javax.baja.chart.BChartPane;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.history.BIHistory;

public class HistoryListModel
{
  public HistoryListModel()
  {
  }

  public int size()
  {
    return list.size();
  }

  public HistoryItem get(int index)
  {
    return list.get(index);
  }

  public void add(BIHistory history)
  {
    doAdd(new HistoryItem(history));
    changed();
  }

  public void add(HistoryItem item)
  {
    doAdd(item);
    changed();
  }
  
  public void add(BIHistory[] histories)
  {
    for(int i = 0; i < histories.length; i++)
      doAdd(new HistoryItem(histories[i]));
    changed();
  }
  
  public void add(HistoryItem[] items)
  {
    for(int i = 0; i < items.length; i++)
      doAdd(items[i]);
    changed();
  }
  
  /**
   * The colour is chosen before the item is appended, so existing items decide which colours are
   * taken.
   */
  protected void doAdd(HistoryItem item)
  {
    assignColor(item);
    list.add(item);
  }

  public void moveUp(HistoryItem item)
  {
    int index = list.indexOf(item);
    // The first item cannot move further up, and no change event is sent.
    if (index == 0) return;

    HistoryItem temp = list.get(index-1);
    list.set(index-1, list.get(index));
    list.set(index, temp);

    changed();
  }

  public void moveDown(HistoryItem item)
  {
    int index = list.indexOf(item);
    if (index == list.size()-1) return;

    HistoryItem temp = list.get(index+1);
    list.set(index+1, list.get(index));
    list.set(index, temp);

    changed();
  }

  public void remove(HistoryItem item)
  {
    list.remove(item);
    changed();
  }

  public void clear()
  {
    list.clear();
    changed();
  }
  
  public HistoryListModel copy()
  {
    HistoryListModel copy = new HistoryListModel();
    // Items are appended directly, bypassing doAdd, so copies keep their brushes; the copy has no
    // owner, so its changes notify nobody.
    for(int i = 0; i < size(); i++)
      copy.list.add(get(i).copy());
    return copy;
  }

  public void changed()
  {
    if (owner != null) owner.modelChanged();
  }

  private void assignColor(HistoryItem item)
  {
    BBrush brush = item.getBrush();
    BColor[] cols = BChartPane.DEFAULT_COLORS;
    // Takes the first default colour no other item uses; if items already hold colours 0, 1 and 2,
    // the new item gets colour 3. If every colour is taken, the last one is kept.
    for(int i = 0; i < cols.length; i++)
    {
      brush = cols[i].toBrush();
      boolean dup = false;

      for(int j = 0; j < size(); j++)
      {
        HistoryItem testItem = get(j);
        // Skipping the item itself lets it keep its own colour if it is already listed.
        if (item == testItem) continue;
        BBrush testBrush = testItem.getBrush();
        if (brush.equals(testBrush))
        {
          dup = true;
          break;
        }
      }

      if (dup) continue;

      break;
    }

    item.setBrush(brush);
  }

  void setOwner(BHistoryList owner) { this.owner = owner; }

  protected BHistoryList owner;
  protected ArrayList<HistoryItem> list = new ArrayList<HistoryItem>();

}
