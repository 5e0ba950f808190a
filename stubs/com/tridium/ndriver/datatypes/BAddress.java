// Stand-in for the developer driver toolkit's address (com.tridium.ndriver.datatypes): where a
// device of a driver is reached; a driver whose link has one peer leaves it empty.
package com.tridium.ndriver.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAddress extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddress.class);
}
