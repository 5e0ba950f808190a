/*
 * Defines a frozen enumeration of three transfer content choices, each a singleton built from its
 * ordinal constant. Lookups by ordinal or tag go through the range of the first constant. Display
 * text comes from the lexicon when a matching key exists. DEFAULT points at the everything
 * constant.
 */
package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The standard set of station content choices for a transfer.
 */
public final class BStationContentEnum
  extends BFrozenEnum
{

  public static final int  SELECTED_DIRECTORIES             =  0;
  public static final int  EVERYTHING                       =  1;
  public static final int  CONFIG_ONLY                      =  2;

  public static final BStationContentEnum selectedDirectories  = new BStationContentEnum(SELECTED_DIRECTORIES);
  public static final BStationContentEnum everything           = new BStationContentEnum(EVERYTHING);
  public static final BStationContentEnum configOnly           = new BStationContentEnum(CONFIG_ONLY);

/* ------------------------------------------------------------
  Static Factories
------------------------------------------------------------ */

  public static BStationContentEnum make(int ordinal) { return (BStationContentEnum)selectedDirectories.getRange().get(ordinal); }
  /**
   * Like the ordinal factory above it, this resolves the tag through the shared range instead of
   * constructing a value, so any result is one of the three declared constants.
   */
  public static BStationContentEnum make(String tag) { return (BStationContentEnum)selectedDirectories.getRange().get(tag); }

/* ------------------------------------------------------------
  Constructors
------------------------------------------------------------ */

  private BStationContentEnum(int ordinal) { super(ordinal); }

/* ------------------------------------------------------------
  Object
------------------------------------------------------------ */

  public String getDisplayTag(Context cx)
  {
    // The lexicon key is built from the constant's tag, as in StationContentEnum.<tag>.displayTag.
    // A missing entry yields null, which falls back to the inherited display tag.
    final String s = getLexicon().get("StationContentEnum." + getTag() + ".displayTag");
    return (s == null) ? super.getDisplayTag(cx) : s;
  }

/* ------------------------------------------------------------
  BObject
------------------------------------------------------------ */

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationContentEnum.class);

  public static final BStationContentEnum DEFAULT = everything;

}
