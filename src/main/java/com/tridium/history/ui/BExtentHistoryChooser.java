/*
 * Narrows an extent chooser to the record type of the history it is rooted at. rootChanged casts
 * the new root to a history and stores the resolved record type, and getBaseType returns it. Until
 * a root is set, the base type is BObject.
 */
package com.tridium.history.ui;

import com.tridium.workbench.bql.builder.BExtentChooser;

import javax.baja.history.BIHistory;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BExtentHistoryChooser
  extends BExtentChooser
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BExtentHistoryChooser.class);

  public void rootChanged(BINavNode root)
  {
    BIHistory h = (BIHistory)root;
    BTypeSpec spec = h.getRecordType();
    baseType = spec.getResolvedType();
  }

  public Type getBaseType()
  {
    return baseType;
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  Type baseType = BObject.TYPE;
}
