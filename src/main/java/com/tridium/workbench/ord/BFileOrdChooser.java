package com.tridium.workbench.ord;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.ord.BIOrdChooser;

/**
 * BFileOrdChooser is the ord chooser that picks a file: an ord field editor
 * lists it among the choosers it offers.
 */
public class BFileOrdChooser
  extends BObject
  implements BIOrdChooser
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileOrdChooser.class);
}
