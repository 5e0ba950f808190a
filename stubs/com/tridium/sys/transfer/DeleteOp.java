// Stand-in for the host's delete operation (com.tridium.sys.transfer.DeleteOp): removes the marked
// components from their parents; undelete puts them back under the same names.
package com.tridium.sys.transfer;

import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class DeleteOp
{
  public static DeleteOp make(Mark mark, Context cx) { return new DeleteOp(mark, cx); }

  protected DeleteOp(Mark mark, Context cx)
  {
    this.mark = mark;
    this.cx = cx;
    int n = mark.size();
    parents = new BComponent[n];
    names = new String[n];
    for (int i = 0; i < n; ++i)
    {
      BComponent c = mark.getValue(i).asComponent();
      parents[i] = (BComponent)c.getParent();
      names[i] = c.getName();
    }
  }

  /** Remove the components; returns the op that undoes it. */
  public DeleteOp delete()
  {
    for (int i = 0; i < names.length; ++i)
      if (parents[i] != null && parents[i].getSlot(names[i]) != null) parents[i].remove(names[i]);
    return this;
  }

  /** Add the components back. */
  public DeleteOp undelete()
  {
    for (int i = 0; i < names.length; ++i)
      if (parents[i] != null && parents[i].getSlot(names[i]) == null) parents[i].add(names[i], (BValue)mark.getValue(i), 0, null, cx);
    return this;
  }

  final Mark mark;
  final Context cx;
  final BComponent[] parents;
  final String[] names;
}
