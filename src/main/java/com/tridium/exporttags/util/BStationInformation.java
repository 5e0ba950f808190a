/*
 * Acts as a mix-in component with no properties that shows a fixed site icon and takes its display
 * name from its module's lexicon.
 */
package com.tridium.exporttags.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class BStationInformation
  extends BComponent
  implements BIMixIn

{
/*-
class BStationInformation
{
}
 -*/
/*@ $com.tridium.exporttags.util.BStationInformation(2979906276)1.0$ @*/

   //region Type
   
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BStationInformation.class);

   //endregion Type

///////////////////////////////////////////////////////////////////////////
// Mix-in methods
///////////////////////////////////////////////////////////////////////////

/**
 * Always returns the site icon.
 */
public BIcon getIcon()
{
  // Returns the same static icon for every instance.
  return icon;
}

public String getDisplayNameInParent(Context cx)
{ 
  // Looks up the stationInformation key in the lexicon of this type's module for the given
  // context, so the name shown follows cx.
  return Lexicon.make(TYPE.getModule(), cx).get("stationInformation");
}

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

private static final BIcon icon = BIcon.std("site.png");
}
