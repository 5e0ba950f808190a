package com.tridium.alarm.ui;

import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A vector of alarm data column names; each given name becomes a slot of that name holding the
 * name as a BString.
 */
public class BAlarmDataCols 
extends BVector 
{
  public BAlarmDataCols ()
  {
  }
  
  public BAlarmDataCols (String [] initalColumnName)
  {
    for (int i = 0; i < initalColumnName.length; ++i)
    {
      add(initalColumnName [i], BString.make(initalColumnName [i]));
    }
  }
  /**
   * @return Type
   */
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAlarmDataCols.class);
}
