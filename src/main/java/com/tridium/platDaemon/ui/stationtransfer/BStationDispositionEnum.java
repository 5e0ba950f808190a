/*
 * Defines a frozen enumeration of two deployment dispositions, each a singleton built from its
 * ordinal constant. Lookups by ordinal or tag go through the range of the clean constant, display
 * text comes from the lexicon, and DEFAULT is clean.
 */
package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The standard set of deployment dispositions.
 */
public final class BStationDispositionEnum
  extends BFrozenEnum
{

  public static final int  CLEAN              =  0;
  public static final int  REPLACE_DUPLICATES =  1;

  public static final BStationDispositionEnum clean                = new BStationDispositionEnum(CLEAN);
  public static final BStationDispositionEnum replaceDuplicates    = new BStationDispositionEnum(REPLACE_DUPLICATES);

/* ------------------------------------------------------------
  Static Factories
------------------------------------------------------------ */

  public static BStationDispositionEnum make(int ordinal) { return (BStationDispositionEnum)clean.getRange().get(ordinal); }
  /**
   * Matching the ordinal factory above, this returns one of the two declared constants looked up
   * by tag in the shared range; no new value is constructed.
   */
  public static BStationDispositionEnum make(String tag)  { return (BStationDispositionEnum)clean.getRange().get(tag); }

/* ------------------------------------------------------------
  Constructors
------------------------------------------------------------ */

  private BStationDispositionEnum(int ordinal) { super(ordinal); }

/* ------------------------------------------------------------
  Object
------------------------------------------------------------ */

  public String getDisplayTag(Context cx)
  {
    // Builds the key StationDispositionEnum.<tag>.displayTag. When the lexicon has no such entry,
    // the inherited display tag is used instead.
    final String s = getLexicon().get("StationDispositionEnum." + getTag() + ".displayTag");
    return (s == null) ? super.getDisplayTag(cx) : s;
  }

/* ------------------------------------------------------------
  BObject
------------------------------------------------------------ */

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationDispositionEnum.class);

  public static final BStationDispositionEnum DEFAULT = clean;

}
