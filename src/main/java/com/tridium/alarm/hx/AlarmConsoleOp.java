/*
 * Wraps an existing HxOp under its unique name and carries an optional list of string arguments
 * read by position: 0 is the command, 1 the id, 2 the sort column and 3 the sort order. Getters
 * return an empty string for any position the list does not reach. The sort setters pad the list
 * so that their value lands at its fixed position.
 */
package com.tridium.alarm.hx;

import javax.baja.hx.HxOp;
import javax.baja.nre.util.Array;

/**
 * AlarmConsoleOp
 */
@Deprecated
public class AlarmConsoleOp
  extends HxOp
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public AlarmConsoleOp(HxOp op)
  {
    // With no arguments the list stays empty, so every getter returns an empty string.
    super(op.getUniqueName(), op, op);
  }

  public AlarmConsoleOp(HxOp op, String[] args)
  {
    super(op.getUniqueName(), op, op);

    this.args = new Array<String>(args);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public  String getCmd() { return args.size() > 0 ? args.get(0) : ""; }
  public  String getId()  { return args.size() > 1 ? args.get(1) : ""; }

  public String getSortCol()
  {
    return args.size() > 2 ? args.get(2) : "";
  }

  public void setSortCol(String x)
  {
    // Missing slots are padded with empty strings first. For example, ["ack"] becomes ["ack", "",
    // "time"] after setSortCol("time").
    if (args.size() > 2) args.set(2, x);
    else
    {
      while (args.size() < 2) args.add("");
      args.add(x);
    }
  }

  public String getSortOrder()
  {
    return args.size() > 3 ? args.get(3) : "";
  }

  public void setSortOrder(String x)
  {
    // Padding works as in setSortCol. For example, an empty list becomes ["", "", "", "desc"].
    if (args.size() > 3) args.set(3, x);
    else
    {
      while (args.size() < 3) args.add("");
      args.add(x);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private Array<String> args = new Array<String>(String.class);

}
